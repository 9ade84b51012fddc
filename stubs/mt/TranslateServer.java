/*
 * Stand-in for the cloud translation service (a server that can't be had here, and no served package
 * translates): a loopback HTTPS server answering POST /api/translate/web/ecommerce for the service's host,
 * with a certificate that keytool makes for that host at start, and a loopback HTTPS proxy whose CONNECT
 * to the host reaches it. It checks the request's signature against the key pair it was started with and
 * "translates" by marking the text with its target language, e.g. "[en] 你好". useAsProxy points the JVM's
 * https.proxyHost / https.proxyPort at the proxy and has its HTTPS clients trust that certificate.
 */
package mt;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds one TLS context from a freshly generated key store that serves as both key and trust
 * material, so the HTTPS server presents the same certificate that useAsProxy makes the JVM's
 * clients trust. The constructor starts the server and a daemon thread that accepts proxy
 * connections, and each connection gets its own daemon tunnel that, after a CONNECT, relays bytes
 * both ways to the server's loopback port. handle recomputes an HMAC-SHA1 signature over the
 * method, Accept, body MD5, Content-Type, Date and path, and answers every failure with status 400
 * and a JSON Code. Call useAsProxy before clients connect, and stop to close the server and the
 * proxy.
 */
public class TranslateServer {
    public static final String HOST = "mt.cn-hangzhou.aliyuncs.com";
    public static final String PATH = "/api/translate/web/ecommerce";
    private static final char[] PASSWORD = "translate-server".toCharArray();
    /** The service; a test may put another handler on PATH. */
    public final HttpsServer server;
    private final ServerSocket proxy;
    private final SSLContext tls;
    private final String accessKeyId;
    private final String accessKeySecret;

    public TranslateServer(String accessKeyId, String accessKeySecret) throws Exception {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        KeyStore keys = certificate();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this::handle);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept);
    }

    /** Sends the JVM's HTTPS requests through this server's proxy, trusting the service's certificate. */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", proxy.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public void stop() throws IOException {
        server.stop(0);
        proxy.close();
    }

    /** A key pair and self-signed certificate for HOST, made by the JDK's keytool. */
    private static KeyStore certificate() throws Exception {
        File file = File.createTempFile("translate-server", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-alias", "service", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD);
        }
        file.delete();
        return keys;
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (true) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers the proxy's CONNECT to HOST:443 by joining the client to the service, byte for byte. */
    private void tunnel(Socket client) {
        try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = from.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = from.getOutputStream();
            if (!head.toString().startsWith("CONNECT " + HOST + ":443 ")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            daemon(() -> copy(in, to));
            copy(to.getInputStream(), from);
        } catch (IOException e) {
            // the client or the service closed the connection
        }
    }

    private static void copy(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed the connection
        }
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
