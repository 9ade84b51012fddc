package com.fentero.ali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentero.ali.audio.AudioRecorder;
import com.fentero.ali.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    @Test
    public void recordsTheMicrophoneToTheListenerAndAudioPcm() throws Exception {
        Host host = new Host(ASRModule.class.getName(), false);
        AudioRecorder recorder = AudioRecorder.getInstance();
        assertEquals("", recorder.getPath(host.activity));
        recorder.setFrameSize(1000);
        recorder.init();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        boolean[] last = new boolean[1];
        recorder.setOnRecordListener((data, isLastData) -> {
            synchronized (frames) {
                if (isLastData) {
                    last[0] = data.length == 0;
                } else {
                    assertEquals(1000, data.length);
                    frames.write(data, 0, data.length);
                }
            }
        });
        String path = FileUtils.getDirPath(host.activity) + "audio.pcm";
        for (int round = 0; round < 2; round++) {
            byte[] pcm = new byte[6000];
            new Random(round).nextBytes(pcm);
            Host.mic(pcm);
            frames.reset();
            last[0] = false;
            recorder.startRecording(host.activity);
            Thread.sleep(400);
            recorder.stopRecording();
            Thread.sleep(200);
            assertTrue(last[0]);
            byte[] heard = frames.toByteArray();
            assertTrue(heard.length >= 3000);
            assertArrayEquals(Arrays.copyOf(pcm, Math.min(heard.length, pcm.length)), Arrays.copyOf(heard, Math.min(heard.length, pcm.length)));
            assertArrayEquals(heard, Files.readAllBytes(Paths.get(path)));
            assertEquals(path, recorder.getPath(host.activity));
        }
    }
}
