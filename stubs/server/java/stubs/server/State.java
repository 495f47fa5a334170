// Stand-in for the app's API server (LattuService backend): in-memory state, seeded from api-seed.json.
package stubs.server;

import com.google.gson.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;

import static stubs.server.ApiServer.intOf;
import static stubs.server.ApiServer.text;

/** Seed data (read-only) plus accounts, children, codes, results and payments (mutable). */
final class State {
  static final long DAY = 86_400_000L;
  static final SecureRandom RNG = new SecureRandom();

  static final class Account {
    int id; Long mobile; String clientId, code; Integer referredBy;
    long createdAt, referredAt, paidFrom, paidUpto, paidAt; String plan; boolean everPaid;
    final List<Integer> kids = new ArrayList<>();
  }

  static final class Child { int id, localId, parentId; String name, dob, avatar; Integer course; }

  /** One child's latest result for one activity ("en:<activityId>") or maths question ("math:<questionId>"). */
  static final class Res { String outcome; int attempts; long last, done; }

  static final class Txn { String id; int paymentId, accountId, amount, payable; JsonObject pkg; boolean referral, settled; }

  final JsonObject seed;
  final String media;
  final Map<Integer, JsonObject> words = new LinkedHashMap<>(), titles = new LinkedHashMap<>(),
      episodes = new LinkedHashMap<>(), topics = new LinkedHashMap<>(), acts = new LinkedHashMap<>(),
      courses = new LinkedHashMap<>(), chapters = new LinkedHashMap<>(), questions = new LinkedHashMap<>(),
      packages = new LinkedHashMap<>();
  final Map<Integer, Integer> chapterCourse = new HashMap<>(), questionChapter = new HashMap<>();

  final Map<Integer, Account> accounts = new LinkedHashMap<>();
  final Map<Integer, Child> children = new LinkedHashMap<>();
  final Map<String, Integer> tokens = new HashMap<>();
  final Map<Long, String> pendingOtp = new HashMap<>(), lastOtp = new HashMap<>();
  final Map<Integer, Map<String, Res>> results = new HashMap<>();
  final Map<String, Txn> txns = new HashMap<>();
  final Set<String> usedVouchers = new HashSet<>();
  int nextAccount = 1, nextChild = 1, nextPayment = 1;

  State() {
    InputStream in = State.class.getResourceAsStream("/api-seed.json");
    if (in == null) throw new IllegalStateException("api-seed.json is not on the classpath");
    try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      seed = new Gson().fromJson(r, JsonObject.class);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    media = text(seed, "media");
    index("words", "id", words); index("titles", "id", titles); index("episodes", "id", episodes);
    index("topics", "topic_id", topics); index("activities", "id", acts); index("mathCourses", "courseId", courses);
    index("packages", "id", packages);
    for (JsonObject c : courses.values())
      for (JsonElement ch : c.getAsJsonArray("chapters")) {
        JsonObject o = ch.getAsJsonObject(); int id = intOf(o, "chapterId");
        chapters.put(id, o); chapterCourse.put(id, intOf(c, "courseId"));
        for (JsonElement q : o.getAsJsonArray("questions")) {
          int qid = q.getAsJsonObject().get("id").getAsInt();
          questions.put(qid, q.getAsJsonObject()); questionChapter.put(qid, id);
        }
      }
    long now = System.currentTimeMillis();
    for (JsonElement e : seed.getAsJsonArray("accounts")) {
      JsonObject o = e.getAsJsonObject();
      Account a = new Account();
      a.id = intOf(o, "id"); a.mobile = o.get("mobile").getAsLong();
      a.code = text(o, "referralCode"); a.createdAt = now - o.get("ageDays").getAsLong() * DAY;
      if (o.has("referredBy")) { a.referredBy = intOf(o, "referredBy"); a.referredAt = a.createdAt; }
      accounts.put(a.id, a); nextAccount = Math.max(nextAccount, a.id + 1);
      for (JsonElement k : o.getAsJsonArray("children")) {
        JsonObject ko = k.getAsJsonObject();
        Child c = new Child();
        c.id = intOf(ko, "id"); c.localId = a.kids.size() + 1; c.parentId = a.id;
        c.name = text(ko, "name"); c.dob = text(ko, "dob"); c.avatar = text(ko, "avatar");
        children.put(c.id, c); a.kids.add(c.id); nextChild = Math.max(nextChild, c.id + 1);
      }
    }
  }

  private void index(String array, String key, Map<Integer, JsonObject> into) {
    for (JsonElement e : seed.getAsJsonArray(array)) into.put(e.getAsJsonObject().get(key).getAsInt(), e.getAsJsonObject());
  }

  JsonArray arr(String name) { return seed.getAsJsonArray(name); }

  int cfg(String group, String key) { return seed.getAsJsonObject(group).get(key).getAsInt(); }

  Account newAccount(Long mobile, String clientId) {
    Account a = new Account();
    a.id = nextAccount++; a.mobile = mobile; a.clientId = clientId; a.createdAt = System.currentTimeMillis();
    accounts.put(a.id, a);
    return a;
  }

  String newToken(Account a) {
    String t = Long.toHexString(RNG.nextLong()) + Long.toHexString(RNG.nextLong());
    tokens.put(t, a.id);
    return t;
  }

  Account byCode(String code) {
    for (Account a : accounts.values()) if (a.code != null && a.code.equalsIgnoreCase(code.trim())) return a;
    return null;
  }

  String newCode() {
    String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", c;
    do {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < 6; i++) b.append(abc.charAt(RNG.nextInt(abc.length())));
      c = b.toString();
    } while (byCode(c) != null);
    return c;
  }

  /** End of the account's right to use the app: the trial from its creation, or the paid period if later. */
  long validUpto(Account a) { return Math.max(trialEnd(a), a.paidUpto); }

  long trialEnd(Account a) { return a.createdAt + seed.get("trialDays").getAsLong() * DAY; }

  /** A paid period starts when the current one ends (or now, if it has ended) and lasts the package's validity. */
  void extend(Account a, JsonObject pkg) {
    long now = System.currentTimeMillis(), base = Math.max(now, validUpto(a));
    if (a.paidUpto <= now) a.paidFrom = now;
    a.paidUpto = base + pkg.get("validity").getAsLong() * DAY;
    a.plan = text(pkg, "name");
  }

  Res res(int child, String key) { Map<String, Res> m = results.get(child); return m == null ? null : m.get(key); }

  void record(int child, String key, String outcome, int attempts, long at) {
    Res r = results.computeIfAbsent(child, k -> new HashMap<>()).computeIfAbsent(key, k -> new Res());
    r.outcome = outcome.toUpperCase(); r.attempts += Math.max(1, attempts);
    r.last = at < 100_000_000_000L ? at * 1000 : at;
    if ("CORRECT".equals(r.outcome)) r.done = r.last;
  }

  boolean correct(int child, String key) { Res r = res(child, key); return r != null && "CORRECT".equals(r.outcome); }
}
