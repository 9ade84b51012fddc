/*
 * Stand-in for the cloud translation service (a server that can't be had here, and no served package
 * translates): a loopback HTTP server answering POST /api/translate/web/ecommerce. It checks the request's
 * signature against the key pair it was started with and "translates" by marking the text with its
 * target language, e.g. "[en] 你好". Point a client at it with the http.proxyHost / http.proxyPort settings.
 */
package mt;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TranslateServer {
    public static final String PATH = "/api/translate/web/ecommerce";
    private final HttpServer server;
    private final String accessKeyId;
    private final String accessKeySecret;

    public TranslateServer(String accessKeyId, String accessKeySecret) throws IOException {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Sends the JVM's plain HTTP requests to this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply;
        int status = 400;
        try {
            String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
            String toSign = exchange.getRequestMethod() + "\n" + header(exchange, "Accept") + "\n" + md5 + "\n"
                    + header(exchange, "Content-Type") + "\n" + header(exchange, "Date") + "\n" + exchange.getRequestURI().getPath();
            Mac mac = Mac.getInstance("HmacSHA1");
            byte[] key = accessKeySecret.getBytes(StandardCharsets.UTF_8);
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[64] : key, "HmacSHA1"));
            String expected = "Dataplus " + accessKeyId + ":"
                    + Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String text = request.has("SourceText") ? request.get("SourceText").getAsString() : "";
            if (!expected.equals(header(exchange, "Authorization")) || !md5.equals(header(exchange, "Content-MD5"))) {
                reply = "{\"Code\":\"SignatureDoesNotMatch\",\"Message\":\"bad signature\"}";
            } else if (text.isEmpty()) {
                reply = "{\"Code\":\"InvalidParameter\",\"Message\":\"SourceText is empty\"}";
            } else {
                JsonObject data = new JsonObject();
                data.addProperty("translated", "[" + request.get("TargetLanguage").getAsString() + "] " + text);
                JsonObject ok = new JsonObject();
                ok.addProperty("Code", "200");
                ok.add("data", data);
                reply = ok.toString();
                status = 200;
            }
        } catch (Exception e) {
            reply = "{\"Code\":\"InvalidRequest\",\"Message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }
}
