/*
 * Stand-in for the shop platform's app API at api.shop-platform.example, which can't be had here.
 * It serves, over HTTPS on 127.0.0.1:443, only the JSON calls that MainActivity makes: sign-up,
 * seller login, activation of an existing shop, the shop-code check and profile completion. Shops
 * and sessions live in memory while it runs; the shops that already exist outside the app (with
 * their activation and manager codes) come from stubs/shops.json. Its certificate is the one the
 * build makes, named by javax.net.ssl.trustStore, which the same JVM trusts.
 */
package shopapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopApi {
  private static final String DATA = "stubs/shops.json";
  private static HttpsServer server;

  private static final class Shop {
    String phone, pass = "", name = "", gov = "", code = "", mgr = "";
  }

  private final Map<String, Shop> shops = new HashMap<>();
  private final Map<String, Shop> sessions = new HashMap<>();
  private final SecureRandom random = new SecureRandom();

  /** Starts the API once per JVM; a server that another class loader already bound is kept. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    String store = System.getProperty("javax.net.ssl.trustStore");
    char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) { ks.load(in, pass); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer s;
    try {
      s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    } catch (BindException e) {
      return;
    }
    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    ShopApi api = new ShopApi();
    api.load();
    s.createContext("/api/app/", api::handle);
    s.start();
    server = s;
  }

  private void load() throws Exception {
    JSONArray arr = new JSONArray(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
    for (int i = 0; i < arr.length(); i++) {
      JSONObject o = arr.getJSONObject(i);
      Shop shop = new Shop();
      shop.phone = o.getString("phone");
      shop.name = o.optString("name");
      shop.gov = o.optString("gov");
      shop.code = o.getString("code");
      shop.mgr = o.getString("mgr");
      shops.put(shop.phone, shop);
    }
  }

  private synchronized void handle(HttpExchange ex) {
    try {
      JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String path = ex.getRequestURI().getPath();
      if (path.equals("/api/app/signup")) signup(ex, in);
      else if (path.equals("/api/app/login")) login(ex, in);
      else if (path.equals("/api/app/activate")) activate(ex, in);
      else if (path.equals("/api/app/auth")) auth(ex, in);
      else if (path.equals("/api/app/profile")) profile(ex, in);
      else fail(ex, 404, "not_found");
    } catch (Exception e) {
      try { fail(ex, 400, "bad"); } catch (Exception ignored) { }
    } finally {
      ex.close();
    }
  }

  private void signup(HttpExchange ex, JSONObject in) throws Exception {
    String phone = in.optString("phone").trim(), pass = in.optString("pass");
    if (!phone.matches("\\+?[0-9]{8,15}")) { fail(ex, 400, "phone"); return; }
    if (!goodPass(pass)) { fail(ex, 400, "pass"); return; }
    if (shops.containsKey(phone)) { fail(ex, 409, "phone_taken"); return; }
    Shop shop = new Shop();
    shop.phone = phone;
    shop.pass = pass;
    shops.put(phone, shop);
    loggedIn(ex, shop);
  }

  private void login(HttpExchange ex, JSONObject in) throws Exception {
    Shop shop = shops.get(in.optString("phone").trim());
    if (shop == null || shop.pass.isEmpty() || !shop.pass.equals(in.optString("pass"))) { fail(ex, 401, "auth"); return; }
    loggedIn(ex, shop);
  }

  private void activate(HttpExchange ex, JSONObject in) throws Exception {
    Shop shop = shops.get(in.optString("phone").trim());
    if (shop == null || shop.code.isEmpty()) { fail(ex, 404, "phone"); return; }
    if (!shop.code.equals(in.optString("code").trim())) { fail(ex, 401, "code"); return; }
    String pass = in.optString("pass");
    if (!goodPass(pass)) { fail(ex, 400, "pass"); return; }
    shop.pass = pass;
    loggedIn(ex, shop);
  }

  private void auth(HttpExchange ex, JSONObject in) throws Exception {
    String k = in.optString("k");
    for (Shop shop : shops.values()) {
      if (!shop.mgr.isEmpty() && shop.mgr.equals(k)) { send(ex, 200, new JSONObject().put("ok", true).toString()); return; }
    }
    fail(ex, 401, "key");
  }

  private void profile(HttpExchange ex, JSONObject in) throws Exception {
    Shop shop = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("x-app-sess")));
    if (shop == null) { send(ex, 401, "unauthorized"); return; }
    String name = in.optString("name").trim(), gov = in.optString("gov").trim();
    if (name.length() < 2) { fail(ex, 400, "name"); return; }
    if (gov.length() < 2) { fail(ex, 400, "gov"); return; }
    shop.name = name;
    shop.gov = gov;
    send(ex, 200, new JSONObject().put("ok", true).put("profileDone", true).put("shop", shopJson(shop)).toString());
  }

  /** The password rule that the app's pwError states: 7 to 72 characters, a letter and a digit. */
  private static boolean goodPass(String p) {
    return p.length() >= 7 && p.length() <= 72 && p.matches(".*[A-Za-z\\u0621-\\u064A].*") && p.matches(".*[0-9].*");
  }

  private void loggedIn(HttpExchange ex, Shop shop) throws Exception {
    byte[] b = new byte[16];
    random.nextBytes(b);
    StringBuilder token = new StringBuilder();
    for (byte x : b) token.append(String.format("%02x", x));
    sessions.put(token.toString(), shop);
    send(ex, 200, new JSONObject().put("ok", true).put("sess", token.toString()).put("shop", shopJson(shop)).toString());
  }

  private static JSONObject shopJson(Shop shop) throws Exception {
    boolean done = shop.name.length() >= 2 && shop.gov.length() >= 2;
    return new JSONObject().put("phone", shop.phone).put("name", shop.name).put("gov", shop.gov).put("profileDone", done);
  }

  private static void fail(HttpExchange ex, int status, String error) throws Exception {
    send(ex, status, new JSONObject().put("ok", false).put("error", error).toString());
  }

  private static void send(HttpExchange ex, int status, String body) throws Exception {
    byte[] out = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
    ex.sendResponseHeaders(status, out.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(out); }
  }
}
