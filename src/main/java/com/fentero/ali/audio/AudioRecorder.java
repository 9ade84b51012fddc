/*
 * A process-wide singleton that captures microphone PCM through AudioRecord on a background
 * thread, writes each non-empty chunk it reads to a file in the app directory and hands a copy of
 * that chunk to the registered listener. Setters only change fields that init reads, so callers
 * set them, call init, then startRecording and finally stopRecording. The volatile recording flag
 * is shared by the calling thread and the capture thread. stopRecording clears it, stops the
 * recorder, waits for the thread and then sends an empty frame flagged as last.
 */
package com.fentero.ali.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.fentero.ali.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录制任务
 */
public class AudioRecorder {
    /**
     * 日志标签
     */
    public static String LOG_TAG = AudioRecorder.class.getSimpleName();

    /**
     * 单例对象
     */
    private static AudioRecorder mInstance;

    /**
     * 是否正在录制
     */
    private volatile boolean recording = false;

    /**
     * 录制对象
     */
    private AudioRecord recorder;

    /**
     * 录制格式
     */
    private String format = "pcm";

    /**
     * Capture thread created by startRecording; stopRecording joins it and clears this field.
     */
    private Thread startRecThread;

    /**
     * 采样率
     */
    private int sampleRate = 16000;

    private int channel = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Computed once at construction from the default rate, channel and encoding; the other setters
     * do not recompute it, only setFrameSize replaces it, and it sizes both the AudioRecord buffer
     * and each read.
     */
    private int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, audioFormat);

    /**
     * Package-private, so code outside this package obtains the object through getInstance.
     */
    AudioRecorder() {
    }

    public interface OnRecordListener {
        void onRecord(byte[] data, boolean isLastData);
    }

    /**
     * Called on the capture thread for each chunk and on the thread calling stopRecording for the
     * final empty frame.
     */
    OnRecordListener onRecordListener;

    /**
     * 获取实例
     */
    public static AudioRecorder getInstance() {
        // Double-checked locking: the outer check skips the lock once created, the inner one stops
        // two threads that both passed it from creating two instances.
        if (null == mInstance) {
            synchronized (AudioRecorder.class) {
                if (null == mInstance) {
                    mInstance = new AudioRecorder();
                }
            }
        }
        return mInstance;
    }

    /**
     * 定义录音对象
     */
    public void init() {
        // Frees the previous recorder's native resources before a replacement is built, so init
        // may be called repeatedly.
        if (null != recorder) {
            recorder.release();
        }
        // Reads the current field values, so setters take effect only if called before this.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, audioFormat, bufferSize);
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setFrameSize(int frameSize) {
        this.bufferSize = frameSize;
    }

    /**
     * 获取文件路径，文件不存在时返回空字符串
     */
    public String getPath(Context context) {
        // Same path the capture thread writes: the FileUtils directory plus "audio." and the
        // format.
        File file = new File(FileUtils.getDirPath(context) + "audio." + format);
        if (!file.exists())
            return "";
        else
            return file.getAbsolutePath();
    }

    /**
     * 开始录音
     */
    public void startRecording(Context context) {
        // init must have run first, since recorder is dereferenced here without a null check.
        Log.e(LOG_TAG, recording + ",recorder.getState()=" + recorder.getState());
        // Ignores the call while already recording or when the AudioRecord failed to initialize,
        // for example with an unsupported configuration.
        if (!recording && AudioRecord.STATE_INITIALIZED == recorder.getState()) {
            // Set before the thread starts so an immediate second call is rejected.
            recording = true;
            startRecThread = new Thread(() -> {
                Log.e(LOG_TAG, "start Recording");

                //设置线程的优先级
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                String filePath = FileUtils.getDirPath(context) + "audio." + format;
                File file = new File(filePath);
                // Removes the previous recording so each session starts with an empty file.
                if (file.exists())
                    file.delete();
                byte[] buffer = new byte[bufferSize];
                //开始录制
                recorder.startRecording();

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    while (recording) {
                        // Blocks for up to bufferSize bytes; a zero or negative result, such as an
                        // error code after stop, is skipped below.
                        int bufLen = recorder.read(buffer, 0, bufferSize);
                        if (bufLen > 0) {
                            fos.write(buffer, 0, bufLen);
                            // Each listener call gets its own copy of the bytes read, so it may keep
                            // the array while buffer is reused.
                            ByteArrayOutputStream bas = new ByteArrayOutputStream(bufLen);
                            bas.write(buffer, 0, bufLen);
                            if (onRecordListener != null) {
                                onRecordListener.onRecord(bas.toByteArray(), false);
                            }
                            bas.close();
                            // An interrupt from stopRecording during this sleep throws
                            // InterruptedException, which the catch below turns into the end of
                            // the loop.
                            Thread.sleep(40);
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Recording error :" + e.getMessage());
                } finally {
                    // Cleared here as well so that after an error the next startRecording is
                    // accepted.
                    recording = false;
                    if (null != fos) {
                        try {
                            fos.close();// 关闭写入流
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            startRecThread.start();
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        // Cleared first so the loop exits at its next check.
        recording = false;
        if (null != recorder) {
            // Stopping the recorder lets a blocked read return so the thread can reach the loop
            // check.
            recorder.stop();
        }
        if (null != startRecThread && startRecThread.isAlive()) {
            // Wakes the thread if it is inside the 40 ms sleep.
            startRecThread.interrupt();
            try {
                // The frame being read still reaches the listener, before the marker below.
                startRecThread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status; the field below is still cleared.
                Thread.currentThread().interrupt();
            }
            startRecThread = null;
        }
        if (onRecordListener != null) {
            // An empty array with isLastData true marks the end of the stream, and it is sent even
            // when no recording was running.
            onRecordListener.onRecord(new byte[]{}, true);
        }
        Log.e(LOG_TAG, "stop Recording>>");
    }

    /**
     * Replaces the listener; null is allowed because each call site checks it.
     */
    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.onRecordListener = onRecordListener;
    }
}
