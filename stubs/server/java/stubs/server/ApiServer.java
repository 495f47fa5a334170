// Stand-in for the app's API server (the backend behind common/LattuService.kt), run on this machine by tests and the start command.
package stubs.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BiFunction;
import java.util.regex.*;

/**
 * HTTP front of the stand-in: routes LattuService paths to {@link Accounts} and {@link Learning}.
 * Every call except sign-in, the OTP, the player settings, referral-code checks and media needs the header
 * {@code Authorization: Token <token>} with a token from POST /api/v2/authenticate; otherwise 401.
 * Errors are {@code {"error":true,"message":...,"status":code}}, the body network/HttpResponseHandler reads.
 */
public final class ApiServer {
  static final Gson GSON = new Gson();
  private static final byte[] PNG = Base64.getDecoder().decode(
      "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
  private static final List<Route> ROUTES = new ArrayList<>();
  private static HttpServer server;
  private static ExecutorService pool;
  private static State state;

  /** A request as the handlers see it: path groups, query, JSON body and the signed-in account (or null). */
  static final class Req {
    Matcher m; Map<String, String> q = new HashMap<>(); JsonObject body; State.Account acct;
    String g(int i) { return m.group(i); }
    String q(String k) { String v = q.get(k); return v == null ? "" : v; }
  }

  /** Thrown by handlers to answer with an error body. */
  static final class Fail extends RuntimeException {
    final int code;
    Fail(int code, String message) { super(message); this.code = code; }
  }

  /** A handler's answer: HTTP code and JSON body. */
  record Out(int code, JsonElement body) {}

  private record Route(String method, Pattern path, boolean auth, BiFunction<State, Req, Out> h) {}

  private static void on(String method, String path, boolean auth, BiFunction<State, Req, Out> h) {
    ROUTES.add(new Route(method, Pattern.compile(path), auth, h));
  }

  static {
    on("POST", "/api/v2/sendotp", false, Accounts::sendOtp);
    on("POST", "/api/v2/authenticate", false, Accounts::authenticate);
    on("GET", "/api/verizon_params", false, (s, r) -> ok(s.seed.getAsJsonObject("verizon").deepCopy()));
    on("GET", "/api/referral/([^/]+)", false, Accounts::validateReferral);
    on("GET", "/stub/otp", false, Accounts::stubOtp);
    on("POST", "/api/child/add", true, Accounts::addChild);
    on("GET", "/api/user/subscriptions/active", true, Accounts::subscription);
    on("GET", "/api/subscriptions/packages", true, Accounts::packages);
    on("GET", "/api/coupon/promo/verify", true, Accounts::promo);
    on("POST", "/api/payment/initiate-payment", true, Accounts::initiatePayment);
    on("POST", "/api/payment/payu", true, Accounts::hash);
    on("PUT", "/api/payment/payu", true, Accounts::paymentStatus);
    on("POST", "/api/payment/cash-voucher", true, Accounts::voucher);
    on("GET", "/api/user/referral", true, Accounts::myReferral);
    on("POST", "/api/user/referral", true, Accounts::applyReferral);
    on("GET", "/api/user/referral/rewards", true, Accounts::rewards);
    on("GET", "/api/category", true, Learning::categories);
    on("GET", "/api/titles/category", true, Learning::titles);
    on("GET", "/api/v2/titles/(\\d+)/episodes", true, Learning::episodes);
    on("GET", "/api/english/topics/child/(\\d+)", true, Learning::childTopics);
    on("GET", "/api/english/topics", true, Learning::topics);
    on("GET", "/api/english/words/list", true, Learning::words);
    on("GET", "/api/english/quiz/child/(\\d+)", true, Learning::quiz);
    on("GET", "/api/english/activity/child/(\\d+)", true, Learning::activities);
    on("POST", "/api/english/activity/child/(\\d+)/action", true, Learning::action);
    on("POST", "/api/english/activity/child/(\\d+)/practice", true, Learning::practice);
    on("POST", "/api/english/activity/child/(\\d+)/practice/update", true, Learning::practiceUpdate);
    on("GET", "/api/child/(\\d+)/courses", true, Learning::mathCourse);
    on("POST", "/api/child/(\\d+)/course/add", true, Learning::addMathCourse);
    on("GET", "/api/maths/([^/]+)/chapters", true, Learning::chapters);
    on("POST", "/api/maths/([^/]+)/chapters/([^/]+)/questions", true, Learning::mathQuestions);
    on("GET", "/api/report/child/(\\d+)", true, Learning::report);
    on("GET", "/api/report/v2/child/(\\d+)/learning-report", true, Learning::learningReport);
  }

  /** When on, each API request is printed with its reply's status (the start command turns it on). */
  public static volatile boolean logRequests;

  /** Test hook: when not 0, OTP requests are refused with this status (start sets it back to 0). */
  public static volatile int refuseOtp;

  private ApiServer() {}

  // lifecycle and test hooks

  /** Starts the server on 127.0.0.1:port with fresh state from the seed; a running one is stopped first. */
  public static synchronized void start(int port) throws IOException {
    stop();
    state = new State();
    refuseOtp = 0;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", ApiServer::handle);
    pool = Executors.newFixedThreadPool(4);
    server.setExecutor(pool);
    server.start();
  }

  public static synchronized void stop() {
    if (server != null) { server.stop(0); pool.shutdownNow(); server = null; pool = null; }
  }

  /** The port the server listens on, or -1. */
  public static synchronized int port() { return server == null ? -1 : server.getAddress().getPort(); }

  /** Back to the seed state (accounts, codes, results, payments) without restarting. */
  public static synchronized void reset() { state = new State(); }

  /** The last one-time code sent to this number (what the SMS would carry), or null. */
  public static synchronized String lastOtp(long mobile) { return state == null ? null : state.lastOtp.get(mobile); }

  /** Test hook: moves the creation time of the token's account (the trial runs from it). */
  public static synchronized void setAccountCreatedAt(String token, long millis) {
    Integer id = state.tokens.get(token);
    if (id == null) throw new IllegalArgumentException("unknown token");
    state.accounts.get(id).createdAt = millis;
  }

  /** Test hook: the child's recorded outcomes, keyed "en:&lt;activityId&gt;" or "math:&lt;questionId&gt;". */
  public static synchronized Map<String, String> results(int childId) {
    Map<String, String> out = new HashMap<>();
    Map<String, State.Res> m = state.results.get(childId);
    if (m != null) m.forEach((k, v) -> out.put(k, v.outcome));
    return out;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    start(port);
    System.out.println("API stand-in listening on port " + port);
  }

  // HTTP

  private static void handle(HttpExchange ex) throws IOException {
    try {
      String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
      if (path.startsWith("/media/")) { media(ex, method, path); return; }
      if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
      Out out;
      try {
        synchronized (ApiServer.class) { out = dispatch(ex, method, path); }
      } catch (Fail f) {
        out = error(f.code, f.getMessage());
      } catch (RuntimeException e) {
        out = error(400, "Bad request: " + e);
      }
      if (logRequests) System.out.println("API " + method + " " + ex.getRequestURI() + " -> " + out.code());
      send(ex, out.code(), out.body().toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    } finally {
      ex.close();
    }
  }

  private static Out dispatch(HttpExchange ex, String method, String path) throws IOException {
    boolean pathKnown = false;
    for (Route rt : ROUTES) {
      Matcher m = rt.path().matcher(path);
      if (!m.matches()) continue;
      pathKnown = true;
      if (!rt.method().equals(method)) continue;
      Req r = new Req();
      r.m = m;
      String query = ex.getRequestURI().getRawQuery();
      if (query != null) for (String kv : query.split("&")) {
        int i = kv.indexOf('=');
        if (i > 0) r.q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
      }
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      if (auth != null) {
        String t = auth.trim().replaceFirst("^(Token|Bearer)\\s+", "");
        Integer id = state.tokens.get(t);
        r.acct = id == null ? null : state.accounts.get(id);
      }
      if (rt.auth() && r.acct == null) return error(401, "Authentication credentials were not provided or are invalid.");
      String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      r.body = text.isEmpty() ? new JsonObject() : GSON.fromJson(text, JsonObject.class);
      return rt.h().apply(state, r);
    }
    return pathKnown ? error(405, "Method not allowed") : error(404, "Not found");
  }

  private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

  /** Placeholder media so Glide and HEAD requests succeed: a 1x1 PNG for images, a few bytes otherwise. */
  private static void media(HttpExchange ex, String method, String path) throws IOException {
    String name = path.toLowerCase();
    byte[] body; String type;
    if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
      body = PNG; type = name.endsWith(".png") ? "image/png" : "image/jpeg";
    } else if (name.endsWith(".m3u8")) {
      body = "#EXTM3U\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.US_ASCII); type = "application/vnd.apple.mpegurl";
    } else {
      body = "stub-media".getBytes(StandardCharsets.US_ASCII);
      type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }
    if (!method.equals("GET") && !method.equals("HEAD")) {
      send(ex, 405, new byte[0], type);
    } else if (method.equals("HEAD")) {
      ex.getResponseHeaders().set("Content-Type", type);
      ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
      ex.sendResponseHeaders(200, -1);
    } else {
      send(ex, 200, body, type);
    }
  }

  private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    boolean head = ex.getRequestMethod().equals("HEAD");
    ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
    if (!head && body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
  }

  // JSON helpers for handlers

  /** A JSON object from key/value pairs; null values are left out (so e.g. {@code error} stays absent). */
  static JsonObject o(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) {
      String k = (String) kv[i]; Object v = kv[i + 1];
      if (v == null) continue;
      if (v instanceof JsonElement) o.add(k, (JsonElement) v);
      else if (v instanceof Number) o.addProperty(k, (Number) v);
      else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
      else o.addProperty(k, v.toString());
    }
    return o;
  }

  static JsonArray a(Iterable<? extends JsonElement> items) {
    JsonArray a = new JsonArray();
    for (JsonElement e : items) a.add(e);
    return a;
  }

  static Out ok(JsonElement body) { return new Out(200, body); }

  static Out error(int code, String message) { return new Out(code, o("error", true, "message", message, "status", code)); }

  static Fail fail(int code, String message) { return new Fail(code, message); }

  static String str(JsonObject o, String k) {
    JsonElement e = o.get(k);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  static int intOf(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsInt() : -1; }

  static String text(JsonObject o, String k) { return o.get(k).getAsString(); }

  static Integer num(JsonObject o, String k) {
    JsonElement e = o.get(k);
    return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsInt();
  }
}
