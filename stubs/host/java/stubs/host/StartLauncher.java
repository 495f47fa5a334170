// The start command's host (stands in for the phone's launcher): runs StartWalk, which starts the
// stub API server, opens the manifest's launcher activity under Robolectric and prints each screen
// that comes up.
package stubs.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class StartLauncher {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("start.mode", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(StartWalk.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("The start stopped: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
