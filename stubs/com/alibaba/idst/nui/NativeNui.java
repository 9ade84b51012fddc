/*
 * Stand-in for the NUI speech SDK's engine (the engine and its cloud can't be had here, and no served
 * package recognizes or synthesizes Chinese speech without a model download). Recognition hears the
 * audio it is given and reports what it heard (duration and loudness), since it recognizes no words;
 * synthesis turns each character into a short tone computed from the text and the voice parameters.
 */
package com.alibaba.idst.nui;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Recognition runs on its own thread, which pulls 640-byte frames through onNuiNeedAudioData until
 * stopDialog. With intermediate results on, it reports a partial every 6400 samples (20 frames, or
 * 400 ms at 16 samples per ms). It then always reports pause, either a sentence end or no-audio,
 * and complete, and its result text is always empty. Synthesis starts one thread per startTts and
 * sends one sine tone per code point; pause and cancel take effect only between tones, under this
 * object's monitor. Initialization only checks that app_key and token are non-empty and that the
 * workspace folder exists.
 */
public class NativeNui {
    /** Error codes of this stand-in. */
    public static final int ERROR_PARAMS = 240001;
    public static final int ERROR_WORKSPACE = 240002;
    public static final int ERROR_NOT_INITIALIZED = 240003;
    public static final int ERROR_EMPTY_TEXT = 240004;
    public static final int ERROR_NO_AUDIO = 240005;

    /** 640 bytes is 20 ms of 16 kHz 16-bit mono audio. */
    static final int FRAME_BYTES = 640;
    static final int PARTIAL_EVERY_MS = 400;
    static final int TONE_MS = 200;
    static final int TONE_PACE_MS = 30;

    private INativeNuiCallback nuiCallback;
    private boolean intermediateResult;
    private volatile boolean dialogStop;
    private Thread dialog;
    private boolean audioOpened;

    private INativeTtsCallback ttsCallback;
    private final Map<String, String> ttsParams = Collections.synchronizedMap(new HashMap<>());
    private TtsTask ttsTask;

    public NativeNui() {
    }

    public NativeNui(Constants.ModeType mode) {
    }

    /** 0 when the JSON holds a non-empty app_key and token and an existing workspace folder. */
    private static int checkParams(String json) {
        JSONObject object;
        try {
            object = JSON.parseObject(json);
        } catch (RuntimeException e) {
            return ERROR_PARAMS;
        }
        if (object == null || TextUtils.isEmpty(object.getString("app_key")) || TextUtils.isEmpty(object.getString("token"))) {
            return ERROR_PARAMS;
        }
        String workspace = object.getString("workspace");
        return workspace != null && new File(workspace).isDirectory() ? 0 : ERROR_WORKSPACE;
    }

    // ---------------------------------------------------------------- recognition

    public int initialize(INativeNuiCallback callback, String params, Constants.LogLevel level, boolean saveLog) {
        int ret = checkParams(params);
        if (ret == 0) {
            nuiCallback = callback;
        }
        return ret;
    }

    public int setParams(String params) {
        JSONObject config = JSON.parseObject(params).getJSONObject("nls_config");
        intermediateResult = config != null && config.getBooleanValue("enable_intermediate_result");
        return 0;
    }

    public synchronized int startDialog(Constants.VadMode vadMode, String params) {
        if (nuiCallback == null) {
            return ERROR_NOT_INITIALIZED;
        }
        dialogStop = false;
        audioOpened = true;
        nuiCallback.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
        dialog = new Thread(this::runDialog);
        dialog.start();
        return 0;
    }

    private void runDialog() {
        INativeNuiCallback callback = nuiCallback;
        boolean partials = intermediateResult;
        byte[] frame = new byte[FRAME_BYTES];
        long samples = 0;
        double energy = 0;
        long nextPartial = 16 * PARTIAL_EVERY_MS;
        while (!dialogStop) {
            int read = callback.onNuiNeedAudioData(frame, frame.length);
            if (read < 0) {
                callback.onNuiEventCallback(Constants.NuiEvent.EVENT_MIC_ERROR, read, 0, null, null);
                return;
            }
            for (int i = 0; i + 1 < read; i += 2) {
                int sample = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
                energy += (double) sample * sample;
            }
            samples += read / 2;
            if (partials && samples >= nextPartial) {
                nextPartial += 16 * PARTIAL_EVERY_MS;
                callback.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT, 0, 0, null, heard(samples, energy));
            }
        }
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_PAUSE);
        if (samples == 0) {
            callback.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_ERROR, ERROR_NO_AUDIO, 0, null, heard(0, 0));
        } else {
            callback.onNuiEventCallback(Constants.NuiEvent.EVENT_SENTENCE_END, 0, 0, null, heard(samples, energy));
        }
        callback.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE, 0, 0, null, null);
    }

    /** What was heard: its duration in ms and its loudness as the RMS of the 16-bit samples. */
    private static AsrResult heard(long samples, double energy) {
        JSONObject result = new JSONObject();
        result.put("result", "");
        result.put("duration", samples / 16);
        result.put("loudness", samples == 0 ? 0 : Math.round(Math.sqrt(energy / samples)));
        return new AsrResult(result.toString());
    }

    public synchronized int stopDialog() {
        dialogStop = true;
        return 0;
    }

    public int release() {
        stopDialog();
        join(dialog);
        if (audioOpened && nuiCallback != null) {
            audioOpened = false;
            nuiCallback.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE);
        }
        nuiCallback = null;
        return 0;
    }

    private static void join(Thread thread) {
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---------------------------------------------------------------- synthesis

    private static class TtsTask {
        final String id;
        Thread thread;
        boolean paused;
        boolean cancelled;

        TtsTask(String id) {
            this.id = id;
        }
    }

    public int tts_initialize(INativeTtsCallback callback, String ticket, Constants.LogLevel level, boolean saveLog) {
        int ret = checkParams(ticket);
        if (ret == 0) {
            ttsCallback = callback;
        }
        return ret;
    }

    public int setparamTts(String name, String value) {
        ttsParams.put(name, value);
        return 0;
    }

    public String getparamTts(String name) {
        return ttsParams.get(name);
    }

    public int getUtf8CharsNum(String text) {
        return text.codePointCount(0, text.length());
    }

    public synchronized int startTts(String priority, String taskId, String text) {
        if (ttsCallback == null) {
            return ERROR_NOT_INITIALIZED;
        }
        String id = TextUtils.isEmpty(taskId) ? UUID.randomUUID().toString().replace("-", "") : taskId;
        TtsTask task = new TtsTask(id);
        task.thread = new Thread(() -> synthesize(task, text));
        ttsTask = task;
        task.thread.start();
        return 0;
    }

    private double param(String name, double otherwise) {
        String value = getparamTts(name);
        return TextUtils.isEmpty(value) ? otherwise : Double.parseDouble(value);
    }

    private void synthesize(TtsTask task, String text) {
        INativeTtsCallback callback = ttsCallback;
        if (text.isEmpty()) {
            setparamTts("error_msg", "text is empty");
            callback.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR, task.id, ERROR_EMPTY_TEXT);
            return;
        }
        callback.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_START, task.id, 0);
        int rate = (int) param("sample_rate", 16000);
        int samples = (int) (rate * TONE_MS / 1000 / param("speed_level", 1));
        double amplitude = Math.min(32767, 8000 * param("volume", 1));
        String font = getparamTts("font_name");
        double voice = 0.8 + Math.floorMod(font == null ? 0 : font.hashCode(), 5) * 0.1;
        double pitch = Math.pow(2, param("pitch_level", 0) / 500);
        for (int codePoint : text.codePoints().toArray()) {
            synchronized (this) {
                while (task.paused && !task.cancelled) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        task.cancelled = true;
                    }
                }
                if (task.cancelled) {
                    callback.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL, task.id, 0);
                    return;
                }
            }
            double frequency = (150 + Math.floorMod(codePoint, 24) * 15) * voice * pitch;
            byte[] pcm = new byte[samples * 2];
            for (int i = 0; i < samples; i++) {
                int sample = (int) Math.round(amplitude * Math.sin(2 * Math.PI * frequency * i / rate));
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            callback.onTtsDataCallback("", 0, pcm);
            try {
                Thread.sleep(TONE_PACE_MS);
            } catch (InterruptedException e) {
                task.cancelled = true;
            }
        }
        callback.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_END, task.id, 0);
    }

    private synchronized TtsTask runningTask() {
        return ttsTask != null && ttsTask.thread.isAlive() ? ttsTask : null;
    }

    public int pauseTts() {
        return hold(true, INativeTtsCallback.TtsEvent.TTS_EVENT_PAUSE);
    }

    public int resumeTts() {
        return hold(false, INativeTtsCallback.TtsEvent.TTS_EVENT_RESUME);
    }

    /** Holds or continues the running task's delivery and reports event; nonzero when no task runs. */
    private int hold(boolean paused, INativeTtsCallback.TtsEvent event) {
        TtsTask task = runningTask();
        if (task == null) {
            return ERROR_NOT_INITIALIZED;
        }
        synchronized (this) {
            task.paused = paused;
            notifyAll();
        }
        ttsCallback.onTtsEventCallback(event, task.id, 0);
        return 0;
    }

    public int cancelTts(String taskId) {
        TtsTask task = runningTask();
        if (task != null) {
            synchronized (this) {
                task.cancelled = true;
                notifyAll();
            }
        }
        return 0;
    }

    public int tts_release() {
        TtsTask task = runningTask();
        cancelTts("");
        if (task != null) {
            join(task.thread);
        }
        ttsCallback = null;
        return 0;
    }
}
