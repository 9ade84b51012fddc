/*
 * Runs AudioPlayer under Robolectric, counting its callbacks and the bytes the shadow AudioTrack
 * is handed. Each run ends by declaring the input finished and sleeping.
 */
package com.fentero.ali;

import static org.junit.Assert.assertEquals;

import com.fentero.ali.audio.AudioPlayer;
import com.fentero.ali.audio.AudioPlayerCallback;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final AtomicInteger starts = new AtomicInteger();
    private final AtomicInteger overs = new AtomicInteger();
    private final AtomicInteger written = new AtomicInteger();
    private final AudioPlayer player = new AudioPlayer(new AudioPlayerCallback() {
        @Override
        public void playStart() {
            starts.incrementAndGet();
        }

        @Override
        public void playOver() {
            overs.incrementAndGet();
        }

        @Override
        public void playSoundLevel(int volume) {
        }
    });

    /**
     * 300 ms gives the play thread's 10 ms poll loop time to write what is queued and then see the
     * queue empty.
     */
    private void drain() throws InterruptedException {
        player.isFinishSend(true);
        Thread.sleep(300);
    }

    @Test
    public void playsTheQueueOutThenCallsPlayOverOnce() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        // After playOver the thread has returned, so the next play() starts a new one and
        // playStart fires again. The counts add up over the rounds, 960 bytes a round.
        for (int round = 1; round <= 2; round++) {
            player.play();
            player.setAudioData(new byte[640]);
            player.setAudioData(new byte[320]);
            drain();
            assertEquals(round, starts.get());
            assertEquals(round, overs.get());
            assertEquals(round * 960, written.get());
        }
    }

    @Test
    public void stopDropsTheQueue() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        player.play();
        player.pause();
        player.setAudioData(new byte[640]);
        // Stop interrupts the paused thread, which ends without playOver, and clears the 640-byte
        // chunk. The new thread plays an empty queue, so there is one playOver and nothing is
        // written.
        player.stop();
        player.play();
        drain();
        assertEquals(0, written.get());
        assertEquals(1, overs.get());
    }
}
