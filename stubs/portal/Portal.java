// Stand-in for the logger portal, a server that can't be had here; not part of the app. It keeps
// accounts in memory, checks passwords at /Token, issues random bearer tokens and keeps the files
// posted to /api/file, answering in the shapes the app parses. It serves both portal host names on
// 127.0.0.1:443 with the self-signed certificate in portal.p12 (password changeit).
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Portal {
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** Uploaded files by "user/file name". */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;

    private Portal(HttpsServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/portal/portal.p12");
    }

    public static Portal start(String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Portal portal = new Portal(server);
        server.createContext("/Token", portal::token);
        server.createContext("/api/Account/Register", portal::register);
        server.createContext("/api/file", portal::upload);
        server.start();
        return portal;
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String user = form.get("username");
        if (!"password".equals(form.get("grant_type"))) {
            reply(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
        } else if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(form.get("password"))) {
            reply(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"The user name or password is incorrect.\"}");
        } else {
            reply(exchange, 200, issueToken(user));
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String email = form.get("Email");
        String error = null;
        if (email == null || email.isEmpty()) {
            error = "\"model.Email\":[\"The Email field is required.\"]";
        } else if (form.get("Password") == null || !form.get("Password").equals(form.get("ConfirmPassword"))) {
            error = "\"model.ConfirmPassword\":[\"The password and confirmation password do not match.\"]";
        } else if (passwords.putIfAbsent(email, form.get("Password")) != null) {
            error = "\"\":[\"That email is already taken.\"]";
        }
        if (error == null) {
            reply(exchange, 200, issueToken(email));
        } else {
            reply(exchange, 400, "{\"Message\":\"The request is invalid.\",\"ModelState\":{" + error + "}}");
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (user == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer");
            reply(exchange, 401, "{\"Message\":\"Authorization has been denied for this request.\"}");
            return;
        }
        int stored = 0;
        if (type != null && type.contains("boundary=")) {
            // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
            String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split(Pattern.quote(boundary))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
                if (headersEnd > 0 && name.find() && name.start() < headersEnd) {
                    files.put(user + "/" + name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1));
                    stored++;
                }
            }
        }
        if (stored > 0) {
            reply(exchange, 200, "{\"Message\":\"File uploaded.\"}");
        } else {
            reply(exchange, 400, "{\"Message\":\"No file was uploaded.\"}");
        }
    }

    private String issueToken(String user) {
        String token = new BigInteger(130, random).toString(32);
        tokens.put(token, user);
        return "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":1209599}";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
