/*
 * Runs the translation of the bak ASRModule and of TranslateUtils against the local
 * TranslateServer, which is made the JVM's HTTPS proxy. It also checks how TranslateUtils splits
 * mixed text. The server answers by marking the text with its target language, so each expected
 * string is the source text with "[en] " or "[zh] " in front.
 */
package com.fentero.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.fentero.ali.utils.TranslateUtils;

import java.nio.charset.StandardCharsets;

import mt.TranslateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    @Test
    public void bakModuleTranslatesBothWaysOverHttpsAndStaysSilentOnEmptyText() throws Exception {
        // The replies below succeed only if the request is signed with this same key pair, both
        // parts empty, and its Content-MD5 matches the body, as the server's handler checks.
        TranslateServer server = new TranslateServer("", "");
        server.useAsProxy();
        try {
            Host host = new Host(com.fentero.ali.bak.ASRModule.class.getName(), false);
            host.call("init", "");
            // As the expected reply shows, flag 0 sends Chinese text to English and flag 1 sends
            // English to Chinese; the last word comes back as index.
            host.call("translate", "你好世界 0 7");
            JSONObject data = host.awaitCode(7, 5000).getJSONObject("data");
            assertEquals("{\"index\":7,\"en\":\"[en] 你好世界\",\"zh\":\"你好世界\"}", data.toJSONString());

            // Clearing the received replies means the next awaitCode can only match the new reply.
            host.received.clear();
            host.call("translate", "Hello 1 8");
            data = host.awaitCode(7, 5000).getJSONObject("data");
            assertEquals("{\"index\":8,\"en\":\"Hello\",\"zh\":\"[zh] Hello\"}", data.toJSONString());

            host.received.clear();
            ((com.fentero.ali.bak.ASRModule) host.module).translate("", 0, 9, host.callback);
            assertNull(host.awaitCode(7, 1000));

            // A reply that is no JSON, such as a proxy's error page, still reaches the listener as "".
            server.server.removeContext(TranslateServer.PATH);
            server.server.createContext(TranslateServer.PATH, exchange -> {
                byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(502, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            String[] result = new String[1];
            TranslateUtils.translate(host.activity, "", "", "你好", 0, translated -> result[0] = translated);
            // Polls at most 100 times 50 ms, about 5 s; if the listener never runs, result[0]
            // stays null and the assertion fails.
            for (int i = 0; i < 100 && result[0] == null; i++) {
                host.await(50);
            }
            assertEquals("", result[0]);
        } finally {
            server.stop();
            // The proxy properties are JVM-wide, so clearing them keeps later tests from using the
            // stopped proxy.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void splitsMixedText() {
        // Both helpers keep spaces and punctuation: getZh drops the Latin letters of "Hello" and
        // getEn drops 世界.
        assertEquals(" 世界!", TranslateUtils.getZh("Hello 世界!"));
        assertEquals("Hello !", TranslateUtils.getEn("Hello 世界!"));
        assertTrue(TranslateUtils.isChinese('世'));
        assertFalse(TranslateUtils.isChinese('，'));
        assertTrue(TranslateUtils.isEnglish('é'));
        assertFalse(TranslateUtils.isEnglish('1'));
        assertFalse(TranslateUtils.isEnglish('世'));
    }
}
