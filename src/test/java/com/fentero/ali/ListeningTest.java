/*
 * Drives the module through Host as JS would: a granted microphone playing a tone, startListening
 * and stopListening, and the codes that reach JS in order. Other cases cover the permission
 * request, onlyRecord's raw frames, clearCache on both modules, a stop with nothing running, and
 * start and microphone errors.
 */
package com.fentero.ali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fentero.ali.utils.ErrorUtils;
import com.fentero.ali.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class ListeningTest {
    /** One second of a 440 Hz tone at amplitude 6000. */
    static byte[] tone() {
        byte[] pcm = new byte[32000];
        for (int i = 0; i < 16000; i++) {
            // i runs over one second at 16000 samples; i = 0 gives 0, and the peaks come near
            // 6000.
            int sample = (int) (6000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            // This is little-endian 16-bit: 6000 = 0x1770 is stored as 0x70 then 0x17.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    private Host host(boolean granted) throws Exception {
        Host host = new Host(ASRModule.class.getName(), false);
        if (granted) {
            // Granting RECORD_AUDIO here lets startListening go ahead without a permission
            // request.
            shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        host.call("init", "");
        host.call("setAppKey", "key");
        host.call("setToken", "token");
        // Dropping the setup replies makes codes() start at startListening's replies.
        host.received.clear();
        return host;
    }

    /** Listens to one second of tone, stops, and checks the codes and the final result. */
    private void recognizes(Host host) throws Exception {
        Host.mic(tone());
        host.call("startListening", "");
        // Both replies, 11 then 0, arrive before startListening returns.
        assertEquals(Arrays.asList(11, 0), host.codes());
        assertEquals("start success:0", host.received.get(1).getString("data"));
        assertNotNull(host.awaitCode(2, 2000));
        // Keeps listening past the second of tone, so the duration can reach 1000.
        host.await(800);
        host.call("stopListening", "");
        assertNotNull(host.awaitCode(5, 2000));
        List<Integer> codes = host.codes();
        // 12 comes from the engine's thread; the events through runOnUiThread (2, 6, 5) come as the main looper runs.
        assertEquals(Arrays.asList(6, 5), codes.subList(codes.size() - 2, codes.size()));
        assertTrue(codes.contains(1) && codes.contains(12));
        // Code 6 carries the final result as JSON text, parsed here for duration and loudness.
        JSONObject result = JSON.parseObject(host.awaitCode(6, 0).getString("data"));
        assertTrue(result.getIntValue("duration") >= 1000);
        assertTrue(result.getIntValue("loudness") > 2000);
    }

    @Test
    public void recognizesThenRestartsAfterDestroy() throws Exception {
        Host host = host(true);
        recognizes(host);

        host.call("destroy", "");
        // Destroy's last reply is code 13, and init afterwards must bring recognition back.
        assertEquals(13, (int) host.codes().get(host.codes().size() - 1));
        host.received.clear();
        host.call("init", "");
        host.received.clear();
        recognizes(host);
    }

    @Test
    public void asksForTheMicrophoneFirst() throws Exception {
        Host host = host(false);
        Host.mic(tone());
        host.call("startListening", "");
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // 1001 is the request code the module uses for RECORD_AUDIO.
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        host.answer(false);
        host.await(100);
        // A refusal sends JS nothing.
        assertTrue(host.received.isEmpty());

        host.answer(true);
        // Granting afterwards starts listening inside answer, giving 11 and 0 at once.
        assertEquals(Arrays.asList(11, 0), host.codes());
        host.call("stopListening", "");
        assertNotNull(host.awaitCode(5, 2000));
    }

    @Test
    public void onlyRecordStreamsTheMicrophoneFrames() throws Exception {
        Host host = host(true);
        // 12800 bytes is ten 1280-byte frames, or 400 ms at the mic's 32 bytes a millisecond.
        byte[] pcm = new byte[12800];
        new Random(1).nextBytes(pcm);
        Host.mic(pcm);
        host.call("onlyRecord", "true");
        host.call("startListening", "");
        host.await(300);
        host.call("stopListening", "");
        host.await(100);
        int count = host.received.size();
        host.await(200);
        // No reply comes once stop has had 100 ms to settle.
        assertEquals(count, host.received.size());
        assertEquals("audio recorder start", host.received.get(0).getString("data"));
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (JSONObject json : host.received.subList(1, count)) {
            // Code 14 carries one raw frame; replies with other codes are skipped.
            if (json.getIntValue("code") == 14) {
                byte[] frame = json.getObject("data", byte[].class);
                assertEquals(1280, frame.length);
                frames.write(frame, 0, frame.length);
            }
        }
        assertTrue(frames.size() >= 3 * 1280);
        // The frames are the mic's bytes from the start, in order.
        assertArrayEquals(Arrays.copyOf(pcm, frames.size()), frames.toByteArray());
        assertTrue(host.codes().contains(12));

        // Turning onlyRecord off gives back normal recognition on the same module.
        host.call("onlyRecord", "false");
        host.received.clear();
        recognizes(host);
    }

    @Test
    public void clearCacheRemovesTheCacheAndDebugFoldersWithTheirFiles() throws Exception {
        for (String module : Host.MODULES) {
            Host host = new Host(module, false);
            host.call("init", "");
            File cache = new File(FileUtils.getCacheDirPath(host.activity));
            File debug = new File(FileUtils.getWorkDirPath(host.activity) + "debug");
            // A file in the cache folder and one in the work folder's debug folder must be removed
            // along with their folders.
            assertTrue(new File(cache, "asr.wav").createNewFile());
            assertTrue(debug.mkdirs() && new File(debug, "siqi_1.pcm").createNewFile());
            host.call("clearCache", "");
            assertFalse(cache.exists());
            assertFalse(debug.exists());
        }
    }

    @Test
    public void stopBeforeAnyStartIsQuiet() throws Exception {
        for (String module : Host.MODULES) {
            Host host = new Host(module, false);
            host.call("init", "");
            host.received.clear();
            // Stopping with nothing started sends JS nothing, in normal and onlyRecord modes
            // alike.
            host.call("stopListening", "");
            host.call("onlyRecord", "true");
            host.call("stopListening", "");
            assertTrue(host.received.isEmpty());
        }
    }

    @Test
    public void reportsStartAndMicrophoneErrors() throws Exception {
        Host host = host(true);
        host.call("setAppKey", "");
        host.call("startListening", "");
        // With the app key set empty, start fails at once as code -1 carrying the engine's number.
        assertEquals("{\"code\":-1,\"data\":\"start error:240001\"}", host.received.get(0).toJSONString());

        host.call("setAppKey", "key");
        host.received.clear();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                // Every read fails with ERROR_DEAD_OBJECT.
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        host.call("startListening", "");
        JSONObject error = host.awaitCode(4, 2000);
        // Code 4 carries ErrorUtils' message for that read code in the start step.
        assertEquals(ErrorUtils.getMsgWithErrorCode(AudioRecord.ERROR_DEAD_OBJECT, "start"), error.getString("data"));
        // No final result with code 6 arrives within 100 ms after the failure.
        assertNull(host.awaitCode(6, 100));
    }
}
