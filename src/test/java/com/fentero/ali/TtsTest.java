/*
 * Drives the TTS calls of ASRModule and checks, through Robolectric's ShadowAudioTrack listener,
 * the PCM the module plays. Each test reads the reply codes the module sends back. As asserted
 * here, init gives 0; a full run gives 1000, 1001, 1002 and 1005; pause gives 1003, resume 1004
 * and stop 1006; failures give -1. Replies are awaited with a timeout.
 */
package com.fentero.ali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class TtsTest {
    /**
     * Collects the bytes written to any AudioTrack; both the writes and the reads lock it, because
     * the listener may be called on another thread than the test's.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Before
    public void listenToTheSpeaker() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
    }

    /**
     * Each extra call has the form "method argument" and is split at the first space; a string
     * with no space leaves words[1] missing and throws.
     */
    private Host initialized(String... calls) throws Exception {
        Host host = new Host(ASRModule.class.getName(), false);
        host.call("init", "");
        host.call("setAppKey", "key");
        host.call("setToken", "token");
        for (String call : calls) {
            String[] words = call.split(" ", 2);
            host.call(words[0], words[1]);
        }
        return host;
    }

    private byte[] speak(String... settings) throws Exception {
        Host host = initialized(settings);
        // Reset after the setup calls, so the result holds only this startTts's audio.
        played.reset();
        host.call("startTts", "天气");
        assertNotNull(host.awaitCode(1005, 5000));
        return played.toByteArray();
    }

    @Test
    public void speaksAndPlaysTheSynthesizedPcm() throws Exception {
        Host host = initialized();
        host.call("startTts", "今天天气很好");
        assertNotNull(host.awaitCode(1005, 5000));
        assertEquals(Arrays.asList(0, 1000, 1001, 1002, 1005), host.codes());
        byte[] pcm = played.toByteArray();
        // Six characters of 3200 16-bit samples each (200 ms at 16 kHz) give 6 × 3200 × 2 = 38400
        // bytes.
        assertEquals(6 * 3200 * 2, pcm.length);
        // The bytes are not all zero, so a tone was played rather than silence.
        assertFalse(Arrays.equals(new byte[pcm.length], pcm));
    }

    @Test
    public void pausesResumesAndStops() throws Exception {
        // Before any startTts there is no player: the calls do nothing.
        for (String module : Host.MODULES) {
            Host early = new Host(module, false);
            early.call("init", "");
            early.call("pauseTts", "");
            early.call("resumeTts", "");
            early.call("stopTts", "");
            assertEquals(Arrays.asList(0), early.codes());
        }
        Host host = initialized();
        host.call("startTts", "今天天气很好，明天也很好");
        assertNotNull(host.awaitCode(1000, 5000));
        host.call("pauseTts", "");
        assertNotNull(host.awaitCode(1003, 100));
        host.await(300);
        // While paused for 300 ms, the run must not reach 1002.
        assertFalse(host.codes().contains(1002));
        host.call("resumeTts", "");
        assertNotNull(host.awaitCode(1004, 100));
        assertNotNull(host.awaitCode(1005, 5000));

        host.received.clear();
        host.call("startTts", "今天天气很好，明天也很好");
        assertNotNull(host.awaitCode(1000, 5000));
        host.call("stopTts", "");
        assertNotNull(host.awaitCode(1006, 100));
        assertNotNull(host.awaitCode(1002, 1000));
        host.await(300);
        // After stop, 1006 and then 1002 arrive, but no 1005 comes within the next 300 ms.
        assertFalse(host.codes().contains(1005));
    }

    @Test
    public void voiceSettingsChangeTheSynthesis() throws Exception {
        byte[] plain = speak();
        // Speed level 2 halves each character's sample count, for example from 3200 to 1600, so
        // the PCM must be half as long.
        assertEquals(plain.length / 2, speak("setSpeedLevel 2").length);
        byte[] silent = speak("setVolume 0");
        assertArrayEquals(new byte[silent.length], silent);
        // Pitch and speaker must change the samples themselves.
        assertFalse(Arrays.equals(plain, speak("setPitchLevel 300")));
        assertFalse(Arrays.equals(plain, speak("setSpeaker aiqi")));
    }

    @Test
    public void saveTtsWritesWhatWasPlayed() throws Exception {
        Host host = initialized();
        host.call("saveTts", "");
        host.call("startTts", "今天天气很好");
        assertNotNull(host.awaitCode(1005, 5000));
        // A timeout of 0 is enough because 1005 was awaited first; the data of 1002 is the path of
        // the saved PCM, which must equal what was played.
        String path = host.awaitCode(1002, 0).getString("data");
        assertTrue(path.endsWith(".pcm"));
        assertArrayEquals(played.toByteArray(), Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void reportsStartAndEngineErrors() throws Exception {
        Host host = new Host(ASRModule.class.getName(), false);
        host.call("init", "");
        host.call("setAppKey", "key");
        host.call("startTts", "你好");
        // Without setToken the start is refused with 240001, the code NativeNui's parameter check
        // gives when app_key or token is empty.
        assertEquals("{\"code\":-1,\"data\":\"start error:240001\"}", host.awaitCode(-1, 1000).toJSONString());
        host.call("setToken", "token");
        host.received.clear();
        host.call("startTts", "你好");
        assertNotNull(host.awaitCode(1005, 5000));

        host.received.clear();
        host.call("startTts", "");
        JSONObject error = host.awaitCode(-1, 1000);
        assertEquals("error_code:240004,error_msg:text is empty", error.getString("data"));
        // With empty text, a 1002 reply comes before the error, and no 1000 or 1005 comes at all.
        assertEquals(Arrays.asList(1002, -1), host.codes());
    }
}
