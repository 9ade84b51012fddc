package com.fentero.ali.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays queued 16-bit mono PCM chunks on an AudioTrack in stream mode, on a thread of its own.
 */
public class AudioPlayer {
    private final AudioPlayerCallback callback;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    /** Held while a chunk is written, so that nothing is written once pause() returns. */
    private final Object pauseLock = new Object();
    private int sampleRate = 16000;
    private AudioTrack audioTrack;
    private Thread playThread;
    private volatile boolean paused = false;
    private volatile boolean finishSend = false;

    public AudioPlayer(AudioPlayerCallback callback) {
        this.callback = callback;
    }

    public synchronized void setSampleRate(int sampleRate) {
        if (this.sampleRate != sampleRate) {
            this.sampleRate = sampleRate;
            releaseTrack();
        }
    }

    /**
     * 添加待播放的音频数据
     */
    public void setAudioData(byte[] data) {
        queue.offer(data);
    }

    /**
     * true: no more data comes, so playOver follows once the queue has played out.
     */
    public void isFinishSend(boolean isFinish) {
        finishSend = isFinish;
    }

    /**
     * Starts playing the queue, or resumes a paused playback.
     */
    public synchronized void play() {
        if (playThread != null && playThread.isAlive()) {
            if (paused) {
                paused = false;
                audioTrack.play();
            }
            return;
        }
        paused = false;
        finishSend = false;
        if (audioTrack == null) {
            int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        }
        AudioTrack track = audioTrack;
        track.play();
        playThread = new Thread(() -> {
            callback.playStart();
            byte[] data = null;
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    if (paused) {
                        Thread.sleep(10);
                        continue;
                    }
                    if (data == null) {
                        data = queue.poll(10, TimeUnit.MILLISECONDS);
                    }
                    synchronized (pauseLock) {
                        if (paused) {
                            // a chunk taken just before pause() waits for play()
                            continue;
                        }
                        if (data != null) {
                            track.write(data, 0, data.length);
                            data = null;
                            continue;
                        }
                    }
                    if (finishSend && queue.isEmpty()) {
                        callback.playOver();
                        return;
                    }
                }
            } catch (InterruptedException e) {
                // stopped
            }
        });
        playThread.start();
    }

    /**
     * Holds playback; play() resumes it.
     */
    public synchronized void pause() {
        synchronized (pauseLock) {
            paused = true;
        }
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }

    /**
     * Drops what is queued and stops playing.
     */
    public synchronized void stop() {
        endThread();
        queue.clear();
        paused = false;
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.flush();
        }
    }

    /**
     * Ends the playing thread and frees the track.
     */
    public synchronized void release() {
        stop();
        releaseTrack();
    }

    private void endThread() {
        if (playThread != null) {
            playThread.interrupt();
            try {
                playThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            playThread = null;
        }
    }

    private void releaseTrack() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }
}
