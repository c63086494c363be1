/*
 * Serves two HTTPS paths on one pool of handler threads, merging query and form parameters and
 * answering plain text from the accounts and session list held by VpnServer.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's web portal, which can't be had: HTTPS on vpn-portal.example:443 (stubs/hosts points
 * the name here, stubs/portal.p12 is its certificate). It answers the app's login check from the accounts and
 * open sessions of the VPN server stand-in, and ends a session on kill_loggedin.php.
 */
public class Portal {
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/portal.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("vpn-portal.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/service/myip/myip_cs_contents_android.php", ex -> answer(ex, check(params(ex)).toString()));
        server.createContext("/service/myip/kill_loggedin.php", ex -> answer(ex, kill(params(ex)) ? "SUCCESS" : "FAIL"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    // content=available_chk_total: may this account use the service or product it asks for
    static JSONObject check(Map<String, String> p) {
        try {
            VpnServer.Account a = VpnServer.ACCOUNTS.get(p.getOrDefault("myip_id", ""));
            if (a == null) {
                return result("NO_EXIST_ID");
            }
            if (!a.password.equals(p.get("myip_password"))) {
                return result("NOT_CORRECT_PASSWORD");
            }
            String key = p.containsKey("dynamic") ? p.get("dynamic") : p.containsKey("premium") ? "premium" : "static";
            if (!a.valid(key)) {
                return result(key.equals("static") ? "NO_IP" : key.equals("premium") ? "PREMIUM_NO_IP" : "DYNAMIC_NO_IP");
            }
            VpnServer.Session own = VpnServer.find(a, key, false);
            if (own != null && !(key.equals("premium") && p.containsKey("premium_multi"))) {
                String prefix = key.equals("static") ? "" : key.equals("premium") ? "PREMIUM_" : "DYNAMIC_";
                return result(prefix + "ALEADY_LOGGED_IN").put("radacctid", own.radacctid)
                        .put("server_ip", own.socket.getLocalAddress().getHostAddress())
                        .put("tunnel_ip", own.tunnel_ip).put("username", own.account.id);
            }
            if (VpnServer.find(a, key, true) != null) {
                return result("ALEADY_USE_IP");
            }
            return result("OK").put("parent_id", a.parent).put("sub_id", new JSONArray(a.subs))
                    .put("goodserver", VpnServer.HOST);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject result(String result) throws JSONException {
        return new JSONObject().put("result", result);
    }

    static boolean kill(Map<String, String> p) {
        VpnServer.Account a = VpnServer.ACCOUNTS.get(p.getOrDefault("myip_id", ""));
        return a != null && a.password.equals(p.get("myip_password"))
                && p.getOrDefault("username", "").equals(a.id)
                && VpnServer.kill(Long.parseLong(p.getOrDefault("radacctid", "0")), a.id);
    }

    // the query string and the form body
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
