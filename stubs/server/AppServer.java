/*
 * Stand-in for the app's servers, which this machine can't reach: the push-token API, the crash
 * log endpoint and the pictures of push messages. HTTPS on 127.0.0.1:443 with the self-signed key
 * pair stubs/appserver.p12; stubs/hosts points the app's hosts here.
 *
 * Start it from the project's root: java stubs/server/AppServer.java
 * The tests start it in their own process with AppServer.start().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {

    public static final String TOKEN_PATH = "/api/firOnNewToken.php";
    public static final String LOG_PATH = "/charts/appLog.php";

    /** The push tokens the server knows now. */
    public static final Set<String> tokens = Collections.synchronizedSet(new LinkedHashSet<>());
    /** The fields of each crash report received. */
    public static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    /** One line a call, as printed. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("AppServer on https://127.0.0.1:443");
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "appserver".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/appserver.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(TOKEN_PATH, AppServer::token);
        server.createContext(LOG_PATH, AppServer::appLog);
        server.createContext("/", AppServer::file);
        server.start();
    }

    /** newToken replaces lstToken among the known tokens. */
    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        tokens.remove(query.get("lstToken"));
        tokens.add(query.get("newToken"));
        record("token " + query.get("lstToken") + " -> " + query.get("newToken")
                + " forUsers=" + query.get("forUsers") + " typ=" + query.get("typ"));
        reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
    }

    private static void appLog(HttpExchange exchange) throws IOException {
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reports.add(fields);
        record("report " + fields);
        reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
    }

    /** Any other GET: the file at that path under the folder the server was started in. */
    private static void file(HttpExchange exchange) throws IOException {
        Path root = Path.of("").toAbsolutePath();
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean found = exchange.getRequestMethod().equals("GET") && file.startsWith(root) && Files.isRegularFile(file);
        record(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (found ? " 200" : " 404"));
        reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static void record(String line) {
        log.add(line);
        System.out.println("AppServer: " + line);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
