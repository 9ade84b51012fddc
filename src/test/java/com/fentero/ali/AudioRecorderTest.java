/*
 * Checks AudioRecorder against scripted microphones. The listener gets the bytes read in order,
 * then one empty call marked last, and audio.pcm in the record folder holds exactly what the
 * listener got.
 */
package com.fentero.ali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fentero.ali.audio.AudioRecorder;
import com.fentero.ali.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    @Test
    public void recordsTheMicrophoneToTheListenerAndAudioPcm() throws Exception {
        Host host = new Host(ASRModule.class.getName(), false);
        AudioRecorder recorder = AudioRecorder.getInstance();
        // Before any recording, getPath has no file to name.
        assertEquals("", recorder.getPath(host.activity));
        // Frames of 1000 bytes are what the listener asserts below for every call not marked last.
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
        // Each round uses other random bytes, so the file matching this round's frames shows it is
        // rewritten, not appended to.
        for (int round = 0; round < 2; round++) {
            byte[] pcm = new byte[6000];
            new Random(round).nextBytes(pcm);
            Host.mic(pcm);
            frames.reset();
            last[0] = false;
            recorder.startRecording(host.activity);
            if (round == 1) {
                // A second start while recording changes nothing: one thread, one file.
                recorder.startRecording(host.activity);
            }
            // Host.mic sleeps size/32 ms a read, which is 32 bytes per millisecond. So 400 ms
            // passes about 12800 bytes, more than the 6000 of pcm, and silence follows.
            Thread.sleep(400);
            recorder.stopRecording();
            // Gives the recording thread time to send the last-marked call and finish the file.
            Thread.sleep(200);
            assertTrue(last[0]);
            byte[] heard = frames.toByteArray();
            assertTrue(heard.length >= 3000);
            // Only the overlap is compared, since heard runs past pcm into silence or may stop
            // short of it.
            assertArrayEquals(Arrays.copyOf(pcm, Math.min(heard.length, pcm.length)), Arrays.copyOf(heard, Math.min(heard.length, pcm.length)));
            assertArrayEquals(heard, Files.readAllBytes(Paths.get(path)));
            assertEquals(path, recorder.getPath(host.activity));
        }
    }

    @Test
    public void keepsOnlyTheBytesReadAndEndsWithTheMarker() throws Exception {
        Host host = new Host(ASRModule.class.getName(), false);
        AudioRecorder recorder = AudioRecorder.getInstance();
        recorder.setFrameSize(1000);
        recorder.init();
        byte[] pcm = new byte[6000];
        new Random(2).nextBytes(pcm);
        CountDownLatch thirdRead = new CountDownLatch(1);
        // A device may fill less than the buffer: this one gives 600 bytes a read, 40 ms each.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position = 0;

            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                // Every read fills 600 of the buffer's bytes, less than a frame of 1000, so each
                // frame sent is 600 bytes long.
                System.arraycopy(pcm, position, audioData, offset, 600);
                position += 600;
                if (position == 1800) {
                    thirdRead.countDown();
                }
                try {
                    // The third read lasts until stopRecording interrupts it.
                    Thread.sleep(position == 1800 ? 5000 : 40);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 600;
            }
        });
        List<byte[]> calls = new ArrayList<>();
        recorder.setOnRecordListener((data, isLastData) -> {
            synchronized (calls) {
                calls.add(isLastData ? null : data);
            }
        });
        recorder.startRecording(host.activity);
        // Stop is called while the third read sleeps, so the reads ending at 600, 1200 and 1800
        // bytes are the only ones.
        assertTrue(thirdRead.await(2, TimeUnit.SECONDS));
        recorder.stopRecording();
        Thread.sleep(200);
        synchronized (calls) {
            // Three 600-byte frames and the marker, which the listener stores as null.
            assertEquals(4, calls.size());
            assertNull(calls.get(3));
            ByteArrayOutputStream heard = new ByteArrayOutputStream();
            for (byte[] frame : calls.subList(0, 3)) {
                heard.write(frame, 0, frame.length);
            }
            assertArrayEquals(Arrays.copyOf(pcm, 1800), heard.toByteArray());
        }
        // The file holds the 1800 bytes read, not whole buffers.
        assertArrayEquals(Arrays.copyOf(pcm, 1800), Files.readAllBytes(Paths.get(recorder.getPath(host.activity))));
    }
}
