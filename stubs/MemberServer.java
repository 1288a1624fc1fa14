/*
 * Stand-in for the member's server, which can't be had here: a small working replacement, JDK
 * only. Start it with `java stubs/MemberServer.java PORT [DATA_DIR]` (port 0 picks a free one; it
 * prints the port it listens on). Members and PINs come from DATA_DIR/members.properties
 * (id=PIN), the product catalogue from DATA_DIR/products.json; DATA_DIR defaults to "stubs".
 *
 *   GET  any path   -> 200 (the app's reachability probe)
 *   POST /changepin -> idmem, oldpin, newpin, confirmpin: checks the member and the old PIN, keeps
 *                      the new PIN; "0001" "00" or "01", "0101" the message encrypted as the
 *                      app's Decryptor expects
 *   POST /products  -> idmem: "0001" "00" and "0101" the catalogue for a known member, else "01"
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MemberServer {
    private final Map<String, String> pins = new HashMap<>();
    private final String catalogue;

    MemberServer(String dataDir) throws IOException {
        Properties members = new Properties();
        try (FileInputStream in = new FileInputStream(Paths.get(dataDir, "members.properties").toFile())) {
            members.load(in);
        }
        for (String id : members.stringPropertyNames()) {
            pins.put(id, members.getProperty(id));
        }
        catalogue = new String(Files.readAllBytes(Paths.get(dataDir, "products.json")), StandardCharsets.UTF_8).trim();
    }

    public static void main(String[] args) throws IOException {
        MemberServer server = new MemberServer(args.length > 1 ? args[1] : "stubs");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("MemberServer listening on port " + http.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply = "OK";
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/changepin")) {
                reply = changePin(form);
            } else if (path.endsWith("/products")) {
                reply = products(form.get("idmem"));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String changePin(Map<String, String> form) {
        String id = form.get("idmem");
        String pin = id == null ? null : pins.get(id);
        String newPin = form.getOrDefault("newpin", "");
        if (pin == null) {
            return reply("01", encrypt("Unknown member " + id));
        }
        if (!pin.equals(form.get("oldpin"))) {
            return reply("01", encrypt("Wrong old PIN for member " + id));
        }
        if (!newPin.equals(form.get("confirmpin"))) {
            return reply("01", encrypt("New PIN and confirmation differ"));
        }
        pins.put(id, newPin);
        return reply("00", encrypt("PIN of member " + id + " changed"));
    }

    private synchronized String products(String id) {
        if (id == null || !pins.containsKey(id)) {
            return reply("01", "\"Unknown member\"");
        }
        return reply("00", catalogue);
    }

    private static String reply(String status, String data) {
        return "{\"0001\":\"" + status + "\",\"0101\":" + data + "}";
    }

    /** Base64 of AES/ECB/PKCS5Padding, the key being the first 16 bytes of SHA-256 of "". */
    private static String encrypt(String message) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(new byte[0]), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return "\"" + Base64.getEncoder().encodeToString(cipher.doFinal(message.getBytes(StandardCharsets.UTF_8))) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
