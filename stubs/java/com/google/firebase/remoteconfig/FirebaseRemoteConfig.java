// Stand-in for Firebase Remote Config (firebase-config is not served and its server is out of
// reach): the activated values are those of the classpath resource firebase-remote-config.json
// (stubs/resources, a flat map of key to value). Like the real SDK, values are held as strings
// and converted by the typed getter; a key not in the file reads as false.
package com.google.firebase.remoteconfig;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final String VALUES = "firebase-remote-config.json";
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> active;

    private FirebaseRemoteConfig(Map<String, String> active) {
        this.active = active;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(load());
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        String v = active.get(key);
        return v != null && TRUE.matcher(v.trim()).matches();
    }

    private static Map<String, String> load() {
        Map<String, String> result = new HashMap<>();
        try (InputStream in = FirebaseRemoteConfig.class.getClassLoader().getResourceAsStream(VALUES)) {
            if (in == null) {
                throw new IllegalStateException(VALUES + " is not on the classpath");
            }
            for (Map.Entry<String, JsonElement> e : new JsonParser()
                    .parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                result.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + VALUES, e);
        }
        return result;
    }
}
