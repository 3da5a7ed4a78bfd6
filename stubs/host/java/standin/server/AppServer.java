package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app.example backend: an HTTPS server on 127.0.0.1:443 with the key from the
 * PKCS12 keystore named by the system property {@code nura.keystore} (alias app.example), serving
 * device pairing, activity import, due reminders and device revocation with JSON bodies.
 * Bodies are kept as JSON text and parsed on request.
 */
public final class AppServer {
  private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private static final SecureRandom RANDOM = new SecureRandom();
  private static AppServer instance;

  private final Map<String, String> codes = new ConcurrentHashMap<>();   // unused pairing code -> profile
  private final Map<String, String> tokens = new ConcurrentHashMap<>();  // live token -> profile name
  private final Map<String, List<String>> imports = new ConcurrentHashMap<>(); // token -> import bodies
  private final Map<String, Queue<String>> due = new ConcurrentHashMap<>(); // token -> reminders not handed out
  private final List<String> pairings = new CopyOnWriteArrayList<>();    // bodies of POST /api/sync/device

  /** The one running instance; starts the server on first use in this JVM. */
  public static synchronized AppServer get() {
    if (instance == null) {
      instance = new AppServer();
      instance.start();
    }
    return instance;
  }

  /** Issues a new single-use pairing code for the profile. */
  public String pairingCode(String profileName) {
    while (true) {
      StringBuilder code = new StringBuilder();
      for (int i = 0; i < 8; i++) code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
      String c = code.toString();
      if (codes.putIfAbsent(c, profileName) == null) return c;
    }
  }

  /** Hands out a token directly, as for a device already paired. */
  public String token(String profileName, String purpose) {
    String token = newToken();
    tokens.put(token, profileName);
    return token;
  }

  /** Queues a reminder that GET /api/device/due hands out once to this token. */
  public void remind(String token, String title, String body, String url, String tag) {
    String json = json("title", title, "body", body, "url", url, "tag", tag).toString();
    due.computeIfAbsent(token, k -> new ConcurrentLinkedQueue<>()).add(json);
  }

  /** Import payloads received with this token, oldest first. */
  public List<JSONObject> imports(String token) {
    return parse(imports.getOrDefault(token, List.of()));
  }

  /** False once revoked, or never issued. */
  public boolean knows(String token) {
    return token != null && tokens.containsKey(token);
  }

  /** Bodies of every POST /api/sync/device received, oldest first. */
  public List<JSONObject> pairings() {
    return parse(pairings);
  }

  // ----- HTTP -----

  private void start() {
    try {
      String path = System.getProperty("nura.keystore");
      if (path == null) throw new IllegalStateException("system property nura.keystore is not set");
      char[] password = "changeit".toCharArray();
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(path)) {
        keys.load(in, password);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(kmf.getKeyManagers(), null, null);

      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      server.setExecutor(Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "app.example-handler");
        t.setDaemon(true);
        return t;
      }));
      server.createContext("/", this::handle);
      // The dispatcher thread inherits daemon status from the thread that starts it.
      Thread starter = new Thread(server::start, "app.example-start");
      starter.setDaemon(true);
      starter.start();
      starter.join();
    } catch (Exception e) {
      throw new IllegalStateException("app.example stand-in could not start on 127.0.0.1:443", e);
    }
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
      byte[] raw = ex.getRequestBody().readAllBytes();
      String body = new String(raw, StandardCharsets.UTF_8);
      switch (route) {
        case "POST /api/sync/device": pair(ex, body); break;
        case "POST /api/activity/import": importActivity(ex, body); break;
        case "GET /api/device/due": handOutDue(ex); break;
        case "POST /api/device/revoke": revoke(ex); break;
        default: send(ex, 404, error("No route for " + route));
      }
    } catch (Exception e) {
      send(ex, 500, error(String.valueOf(e)));
    } finally {
      ex.close();
    }
  }

  private void pair(HttpExchange ex, String body) throws IOException, JSONException {
    pairings.add(body);
    String profile = codes.remove(new JSONObject(body).optString("code"));
    if (profile == null) {
      send(ex, 400, error("Unknown or used pairing code"));
      return;
    }
    String token = newToken();
    tokens.put(token, profile);
    send(ex, 200, json("token", token, "profileName", profile));
  }

  private void importActivity(HttpExchange ex, String body) throws IOException {
    String token = bearer(ex);
    if (token == null) return;
    imports.computeIfAbsent(token, k -> new CopyOnWriteArrayList<>()).add(body);
    send(ex, 200, json("ok", true));
  }

  private void handOutDue(HttpExchange ex) throws IOException, JSONException {
    String token = bearer(ex);
    if (token == null) return;
    JSONArray reminders = new JSONArray();
    Queue<String> queue = due.get(token);
    for (String next; queue != null && (next = queue.poll()) != null; ) reminders.put(new JSONObject(next));
    send(ex, 200, json("reminders", reminders));
  }

  private void revoke(HttpExchange ex) throws IOException {
    String token = bearer(ex);
    if (token == null) return;
    tokens.remove(token);
    due.remove(token);
    send(ex, 200, json("ok", true));
  }

  /** The request's known bearer token, or null after answering 401. */
  private String bearer(HttpExchange ex) throws IOException {
    String header = ex.getRequestHeaders().getFirst("Authorization");
    String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)
        ? header.substring(7).trim() : null;
    if (!knows(token)) {
      send(ex, 401, error(header == null ? "Authorization missing" : "Unknown or revoked token"));
      return null;
    }
    return token;
  }

  private static JSONObject error(String text) {
    return json("error", text);
  }

  /** A JSON object of name/value pairs; a null value leaves the name out. */
  private static JSONObject json(Object... namesAndValues) {
    try {
      JSONObject o = new JSONObject();
      for (int i = 0; i < namesAndValues.length; i += 2) o.put((String) namesAndValues[i], namesAndValues[i + 1]);
      return o;
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String newToken() {
    byte[] bytes = new byte[24];
    RANDOM.nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }

  private static List<JSONObject> parse(List<String> bodies) {
    List<JSONObject> out = new ArrayList<>();
    for (String b : bodies) {
      try {
        out.add(new JSONObject(b));
      } catch (JSONException e) {
        throw new IllegalStateException("kept body is not JSON: " + b, e);
      }
    }
    return out;
  }
}
