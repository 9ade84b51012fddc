/*
 * Sends a JSON body by HTTP POST with a signed Authorization header and returns the reply text.
 * sendPost hashes the body, stamps a GMT date, and joins the method, the headers and the URL path
 * into one string. sign turns that string into a Base64 HMAC-SHA1, and base64 encodes both the
 * hash and the signature. Any failure on the way is logged and ends in null.
 */
package com.fentero.ali.net;

import android.util.Base64;

import com.fentero.ali.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Sender {

    /**
     * POSTs the JSON body to url, signed with the key pair, and returns the reply's body, or null
     * when the request fails.
     */
    public static String sendPost(String url, String body, String accessKeyId, String accessKeySecret) {
        try {
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            String accept = "application/json";
            String contentType = "application/json";
            // Content-MD5 is the Base64 of the raw 16-byte digest, not its hex text.
            String contentMd5 = base64(MessageDigest.getInstance("MD5").digest(content));
            // Locale.US keeps day and month names in English on any device, and the GMT zone makes
            // the clock match the literal suffix.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = format.format(new Date());
            URL realUrl = new URL(url);
            String stringToSign = "POST\n" + accept + "\n" + contentMd5 + "\n" + contentType + "\n" + date + "\n" + realUrl.getPath();

            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", accept);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Content-MD5", contentMd5);
            conn.setRequestProperty("Date", date);
            conn.setRequestProperty("Authorization", "Dataplus " + accessKeyId + ":" + sign(stringToSign, accessKeySecret));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(content);
            }
            // Error replies are read from the error stream so the caller still gets their body.
            // That stream can be null, which the loop below checks.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            return reply.toString("UTF-8");
        } catch (Exception e) {
            LogUtils.e("sendPost failed>>" + e);
            return null;
        }
    }

    /**
     * Base64 of the HMAC-SHA1 of data keyed by secret. HMAC pads a short key with zero bytes, so
     * an empty secret is the same key as 64 zero bytes, which SecretKeySpec accepts.
     */
    static String sign(String data, String secret) throws Exception {
        byte[] key = secret.isEmpty() ? new byte[64] : secret.getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return base64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String base64(byte[] data) {
        // NO_WRAP keeps line breaks out of the header values.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
