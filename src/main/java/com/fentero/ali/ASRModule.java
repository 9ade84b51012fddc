/*
 * Exposes speech recognition, raw microphone capture and text-to-speech to uni-app JavaScript, and
 * reports each outcome through a UniJSCallback as ResultUtils JSON with a numeric code. init
 * resolves the model, cache and work directories and creates one NativeNui for recognition and one
 * in TTS mode. startListening checks the record permission and then takes one of two paths: an
 * AudioRecord read loop when onlyRecord is set, or a recognition dialog that pulls microphone
 * frames through onNuiNeedAudioData and reports through onNuiEventCallback and
 * onNuiAudioStateChanged. startTts initializes the TTS engine once through Initialize, whose
 * callback feeds PCM chunks to the AudioPlayer and can also write them to a file. destroy releases
 * the recorder, both engines, the player and the reader thread, and clears the init flags.
 */
package com.fentero.ali;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeNuiCallback;
import com.alibaba.idst.nui.INativeTtsCallback;
import com.alibaba.idst.nui.KwsResult;
import com.alibaba.idst.nui.NativeNui;
import com.fentero.ali.audio.AudioPlayer;
import com.fentero.ali.audio.AudioPlayerCallback;
import com.fentero.ali.utils.DeviceUtils;
import com.fentero.ali.utils.ErrorUtils;
import com.fentero.ali.utils.FileUtils;
import com.fentero.ali.utils.LogUtils;
import com.fentero.ali.utils.ResultUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Serves as the recognition callback and as the player's callback, so engine events, player events
 * and JS calls all meet in this one object's fields.
 */
public class ASRModule extends UniModule implements INativeNuiCallback, AudioPlayerCallback {
    /**
     * Read by genTicket and genSrInitParams only when an engine initializes, so a new key or token
     * takes effect only after destroy has cleared the init flags.
     */
    String appKey = "";
    String token = "";
    /**
     * workPath is sent to both engines as workspace. debugPath is sent to recognition as
     * debug_path, and clearCache deletes it.
     */
    String workPath = "";
    String debugPath = "";

    /**
     * Each start call replaces the stored callback. Results go out through invokeAndKeepAlive, so
     * one JS callback can receive many results.
     */
    UniJSCallback jsSrCallback = null;
    UniJSCallback jsTtsCallback = null;
    NativeNui nui_sr_instance = null;

    /**
     * 1280 bytes is 640 16-bit mono samples, which is 40 ms at 16000 Hz. It serves as both the
     * AudioRecord buffer size and the size of each read whose bytes are sent as code 14.
     */
    static final int WAVE_FRAME_SIZE = 1280;
    AudioRecord mAudioRecorder = null;

    /**
     * Each flag becomes true after the first successful initialize and only destroy resets it.
     * Later starts skip initialization and keep the credentials and voice chosen at that time.
     */
    boolean mInitSr = false;
    boolean mInitTts = false;

    AudioPlayer mAudioPlayer;
    NativeNui nui_tts_instance = null;
    /**
     * Open only during a saved synthesis: a start event opens it, and an end, cancel or error
     * event closes it while b_savewav is set.
     */
    OutputStream output_file = null;
    /**
     * Only saveTts sets this flag and nothing in this class clears it, so once it is set every
     * later synthesis is saved too.
     */
    boolean b_savewav = false;

    /**
     * mDebugPath is the work directory followed by "debug". Saved TTS PCM files go there, and
     * clearCache removes it.
     */
    String mExtStorage = "";
    String mDebugPath = "";
    /**
     * Sent as font_name only during TTS initialization, but also used in every saved file name.
     * Changing it later therefore renames later files without changing the voice.
     */
    String mFontName = "siqi";
    /**
     * Used by the recorder and the player. It matches the "16000" that Initialize passes as the
     * TTS sample_rate.
     */
    public static final int SAMPLE_RATE = 16000;

    /**
     * getToken calls success at once on the calling thread, so the code passed to it runs
     * synchronously, before startTts or _startListening returns.
     */
    public interface OnGetTokenListener {
        void success();
    }

    /**
     * Reports 0 only when CommonUtils.copyAssetsData succeeds, and -1 otherwise. The engine
     * objects and paths are set up in both cases.
     */
    @UniJSMethod
    public void init(UniJSCallback callback) {
        LogUtils.e("init>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        // getModelPath runs before the assets are copied, so workPath is known even when the copy
        // fails.
        workPath = CommonUtils.getModelPath(mUniSDKInstance.getContext());
        LogUtils.e("workPath>>" + workPath);
        debugPath = FileUtils.getCacheDirPath(mUniSDKInstance.getContext());
        LogUtils.e("debugPath>>" + debugPath);


        mExtStorage = FileUtils.getWorkDirPath(mUniSDKInstance.getContext());
        mDebugPath = mExtStorage + "debug";
        nui_sr_instance = new NativeNui();
        nui_tts_instance = new NativeNui(Constants.ModeType.MODE_TTS);

        if (CommonUtils.copyAssetsData(mUniSDKInstance.getContext())) {
            callback.invoke(ResultUtils.toJson(0, "init success"));
        } else {
            callback.invoke(ResultUtils.toJson(-1, "init fail"));
            LogUtils.e("copy assets failed");
        }
    }

    void getToken(final OnGetTokenListener listener) {
        listener.success();
    }

    boolean onlyRecord = false;

    /**
     * startListening and stopListening each read this flag when called, so it selects the
     * raw-capture or the recognition path for that call.
     */
    @UniJSMethod
    public void onlyRecord(boolean isOnly) {
        LogUtils.e("isOnly>>" + isOnly);
        onlyRecord = isOnly;
    }

    @UniJSMethod
    public void setAppKey(String key) {
        LogUtils.e("key>>" + key);
        appKey = key;
    }

    @UniJSMethod
    public void setToken(String token) {
        LogUtils.e("token>>" + token);
        this.token = token;
    }

    @UniJSMethod
    public void setSpeaker(String speaker) {
        LogUtils.e("speaker>>" + speaker);
        mFontName = speaker;
    }

    @UniJSMethod
    public void saveTts() {
        b_savewav = true;
    }

    /**
     * Deletes the recognition debug directory and the saved-TTS directory when they exist. A
     * missing directory is skipped.
     */
    @UniJSMethod
    public void clearCache() {
        File cache = new File(debugPath);
        if (cache.exists()) {
            FileUtils.delete(cache);
        }
        File sCache = new File(mDebugPath);
        if (sCache.exists()) {
            FileUtils.delete(sCache);
        }

    }

    /**
     * If Initialize fails, it has already sent -1 and nothing is synthesized. mInitTts then stays
     * false, so the next call tries again.
     */
    @UniJSMethod
    public void startTts(String text, UniJSCallback callback) {
        this.jsTtsCallback = callback;
        if (nui_tts_instance == null) {
            nui_tts_instance = new NativeNui(Constants.ModeType.MODE_TTS);
        }
        if (mAudioPlayer == null) {
            // Initialize calls mAudioPlayer.setSampleRate, so the player must exist before the
            // first initialization.
            mAudioPlayer = new AudioPlayer(this);
        }
        getToken(() -> {

            if (!mInitTts) {
                if (Initialize() != 0) {
                    return;
                }
            }
            mInitTts = true;

            int utf8_length = nui_tts_instance.getUtf8CharsNum(text);
            LogUtils.e("chars:" + utf8_length + " of text:" + text);
            // Example: text that getUtf8CharsNum counts as 301 characters selects tts_version "1",
            // and 300 or fewer select "0". The length is checked on every call, even after
            // initialization.
            if (utf8_length > 300) {
                LogUtils.e("text exceed 300 chars.");
                nui_tts_instance.setparamTts("tts_version", "1");
            } else {
                nui_tts_instance.setparamTts("tts_version", "0");
            }

            nui_tts_instance.startTts("1", "", text);
        });
    }

    /**
     * Pauses the engine and the player directly. If the engine then raises a PAUSE event,
     * Initialize's callback pauses the player again and sends 1003.
     */
    @UniJSMethod
    public void pauseTts() {
        if (nui_tts_instance != null) {
            nui_tts_instance.pauseTts();
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
        }
    }

    @UniJSMethod
    public void resumeTts() {
        if (nui_tts_instance != null) {
            nui_tts_instance.resumeTts();
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.play();
        }
    }

    /**
     * Sends 1006 right here, whatever events the engine later raises for the cancelled task.
     */
    @UniJSMethod
    public void stopTts() {
        LogUtils.e("stopTts>>");
        if (nui_tts_instance != null) {
            nui_tts_instance.cancelTts("");
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
        }
        if (jsTtsCallback != null) {
            jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1006));
        }
    }

    /**
     * Passes the string on unchanged when the TTS instance exists, and silently does nothing when
     * it doesn't. The pitch and volume setters below work the same way.
     */
    @UniJSMethod
    public void setSpeedLevel(String level) {
        LogUtils.e("setSpeedLevel>>");

        if (nui_tts_instance != null) {
            nui_tts_instance.setparamTts("speed_level", level);
        }
    }

    @UniJSMethod
    public void setPitchLevel(String level) {
        LogUtils.e("setSpeedLevel>>");

        if (nui_tts_instance != null) {
            nui_tts_instance.setparamTts("pitch_level", level);
        }
    }

    @UniJSMethod
    public void setVolume(String volume) {
        LogUtils.e("setSpeedLevel>>");

        if (nui_tts_instance != null) {
            nui_tts_instance.setparamTts("volume", volume);
        }
    }

    /**
     * Registers the event and data callbacks and initializes the engine with the ticket from
     * genTicket. It then sets the voice, the 16 kHz rate and subtitles. Returns 0 on success; on
     * failure it sends -1 with the SDK code and returns -1.
     */
    int Initialize() {
        INativeTtsCallback cb = new INativeTtsCallback() {

            @Override
            public void onTtsEventCallback(INativeTtsCallback.TtsEvent ttsEvent, String taskId, int ret_code) {
                LogUtils.e("tts event:" + ttsEvent + " task id " + taskId + " ret " + ret_code);

                // A start event sends 1000, opens the save file when b_savewav is set, and starts
                // the player.
                if (ttsEvent == INativeTtsCallback.TtsEvent.TTS_EVENT_START) {
                    if (jsTtsCallback != null) {
                        jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1000));
                    }
                    if (b_savewav) {
                        try {
                            // Example: with mFontName "siqi" and task id "t1", the file is
                            // mDebugPath + "/siqi_t1.pcm". Missing parent directories are created
                            // first.
                            String filepath = mDebugPath + "/" + mFontName + "_" + taskId + ".pcm";
                            File file = new File(filepath);
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            file.createNewFile();
                            // The file is opened in append mode, so a repeated task id adds to an
                            // existing file instead of replacing it.
                            output_file = new FileOutputStream(file, true);
                        } catch (IOException e) {
                            LogUtils.e("output_file创建失败>>" + e.getMessage());
                        }

                    }
                    if (mAudioPlayer != null) {
                        mAudioPlayer.play();
                    }

                    LogUtils.e("start play");

                } else if (ttsEvent == INativeTtsCallback.TtsEvent.TTS_EVENT_END
                        || ttsEvent == INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL
                        || ttsEvent == INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR) {

                    LogUtils.e("play end");

                    // Tells the player that this task will send no more data.
                    if (mAudioPlayer != null) {
                        mAudioPlayer.isFinishSend(true);
                    }

                    //合成结束时关闭文件
                    if (b_savewav) {
                        try {
                            if (output_file != null) {
                                output_file.close();
                            }
                        } catch (IOException e) {
                            LogUtils.e("e>>" + e.getMessage());
                        }
                        LogUtils.e("path>>" + mDebugPath + "/" + mFontName + "_" + taskId + ".pcm");
                        // 1002 carries the saved file path when saving and no payload otherwise.
                        // An error event sends 1002 first and then -1.
                        if (jsTtsCallback != null) {
                            jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1002,
                                    mDebugPath + "/" + mFontName + "_" + taskId + ".pcm"));
                        }
                    } else {
                        if (jsTtsCallback != null) {
                            jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1002));
                        }
                    }

                    if (ttsEvent == INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR) {
                        // The engine's error_msg parameter is read at this point, so the message
                        // belongs to the failure just reported.
                        final String error_msg = nui_tts_instance.getparamTts("error_msg");
                        LogUtils.e("TTS_EVENT_ERROR error_code:" + ret_code
                                + " errmsg:" + error_msg);
                        if (jsTtsCallback != null) {
                            jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(-1,
                                    "error_code:" + ret_code + ",error_msg:" + error_msg));
                        }
                    }
                } else if (ttsEvent == INativeTtsCallback.TtsEvent.TTS_EVENT_PAUSE) {
                    // A PAUSE event pauses the player and sends 1003, and a RESUME event restarts
                    // it and sends 1004.
                    if (mAudioPlayer != null) {
                        mAudioPlayer.pause();
                    }
                    LogUtils.e("play pause");

                    if (jsTtsCallback != null) {
                        jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1003));
                    }

                } else if (ttsEvent == INativeTtsCallback.TtsEvent.TTS_EVENT_RESUME) {
                    if (mAudioPlayer != null) {
                        mAudioPlayer.play();
                    }
                    LogUtils.e("play resume");
                    if (jsTtsCallback != null) {
                        jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1004));
                    }
                }
            }

            @Override
            public void onTtsDataCallback(String info, int info_len, byte[] data) {
                // Empty chunks are ignored. Each other chunk goes to the player and, when saving,
                // is appended to output_file. A failed write is only printed, and later chunks are
                // still written.
                if (data.length > 0) {
                    // destroy drops the player before it cancels synthesis.
                    if (mAudioPlayer != null) {
                        mAudioPlayer.setAudioData(data);
                    }

                    if (b_savewav) {
                        try {
                            if (output_file != null) {
                                output_file.write(data);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            @Override
            public void onTtsVolCallback(int vol) {
                LogUtils.e("tts vol " + vol);
            }
        };

        // The ticket is built at this moment, so appKey, token and workPath must already be set
        // before the first startTts.
        int ret = nui_tts_instance.tts_initialize(cb, genTicket(), Constants.LogLevel.LOG_LEVEL_VERBOSE, true);
        if (ret != 0) {
            LogUtils.e( "create failed");
            if (jsTtsCallback != null) {
                jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(-1, "start error:" + ret));
            }
            return -1;
        }
        nui_tts_instance.setparamTts("font_name", mFontName);
        nui_tts_instance.setparamTts("sample_rate", "16000");
        mAudioPlayer.setSampleRate(SAMPLE_RATE);
        nui_tts_instance.setparamTts("enable_subtitle", "1");

        return ret;
    }

    /**
     * Returns an empty string if building the JSON throws. The workspace comes from the path that
     * init stored.
     */
    String genTicket() {
        String ticket = "";
        try {
            JSONObject object = new JSONObject();
            object.put("app_key", appKey);
            object.put("token", token);
            object.put("device_id", DeviceUtils.getDeviceId(mWXSDKInstance.getContext()));
            object.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1");
            object.put("workspace", workPath);
            object.put("mode_type", "2");
            ticket = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ticket;
    }

    /**
     * Without RECORD_AUDIO permission this call only requests it, with code 1001.
     * onRequestPermissionsResult continues with _startListening once the permission is granted, so
     * a denial sends nothing to the callback.
     */
    @UniJSMethod
    public void startListening(UniJSCallback callback) {
        this.jsSrCallback = callback;
        String[] permissionManifest = {
                Manifest.permission.RECORD_AUDIO
        };
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permissionManifest[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissionManifest, 1001);
        } else {
            _startListening();
        }
    }

    void _startListening() {
        getToken(() -> {
            LogUtils.e("startListening>>>>>>>>>");
            if (nui_sr_instance == null) {
                nui_sr_instance = new NativeNui();
            }
            // Created once and reused across sessions. It is released and dropped on a CLOSE audio
            // state and in destroy, so the next start creates it again.
            if (mAudioRecorder == null) {
                // The buffer size is one WAVE_FRAME_SIZE frame. Both capture paths read from this
                // same recorder.
                mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                        SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, WAVE_FRAME_SIZE);
            }

            // The raw-capture path sends 11, then starts the reader thread and returns. It never
            // initializes or starts the recognition engine.
            if (onlyRecord) {
                mAudioRecorder.stop();
                mAudioRecorder.startRecording();
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(11, "audio recorder start"));
                if (onlyRecord) {
                    getRecordingBuffer();
                }
                return;
            }

            if (!mInitSr) {
                int ret = nui_sr_instance.initialize(this, genSrInitParams(), Constants.LogLevel.LOG_LEVEL_VERBOSE, false);
                LogUtils.e("_start>>" + ret);
                if (ret != 0) {
                    jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(-1, "start error:" + ret));
                    return;
                }
            }
            mInitSr = true;
            // Service parameters are set and a new dialog is started on every call. The callback
            // gets 0 when startDialog returns 0, and -1 with the code otherwise.
            nui_sr_instance.setParams(genSrParams());
            int ret = nui_sr_instance.startDialog(Constants.VadMode.TYPE_P2T, genSrDialogParams());
            LogUtils.e("start>>" + ret);
            if (ret == 0) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(0, "start success:" + ret));
            } else {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(-1, "start fail:" + ret));
            }
        });
    }


    /**
     * In raw mode it clears recording so the loop exits after its current read, interrupts and
     * drops the thread, stops the recorder and sends 12. Otherwise it stops the dialog and sends 1
     * with the stopDialog result. A missing engine sends nothing.
     */
    @UniJSMethod
    public void stopListening() {
        if (onlyRecord) {
            recording = false;
            if (startRecThread != null) {
                startRecThread.interrupt();
            }
            startRecThread = null;
            if (mAudioRecorder != null) {
                mAudioRecorder.stop();
            }
            if (jsSrCallback != null) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(12, "audio recorder pause"));
            }
            return;
        }
        if (nui_sr_instance == null) {
            return;
        }
        long nret = nui_sr_instance.stopDialog();
        LogUtils.e("cancel dialog " + nret + " end");
        if (jsSrCallback != null) {
            jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(1, "stop:" + nret));
        }
    }


    /**
     * Used only for the first recognition initialize. debug_path points the engine at debugPath,
     * the directory clearCache deletes.
     */
    String genSrInitParams() {
        JSONObject object = new JSONObject();
        object.put("app_key", appKey);
        object.put("token", token);
        object.put("device_id", DeviceUtils.getDeviceId(mUniSDKInstance.getContext()));
        object.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1");
        object.put("workspace", workPath);
        object.put("save_wav", "true");
        object.put("debug_path", debugPath);
        object.put("service_mode", "1");
        return object.toString();
    }

    /**
     * enable_intermediate_result asks for partial results, which onNuiEventCallback sends as code
     * 2.
     */
    String genSrParams() {
        String params = "";
        try {
            JSONObject nls_config = new JSONObject();
            nls_config.put("enable_intermediate_result", true);
            JSONObject object = new JSONObject();
            object.put("nls_config", nls_config);
            object.put("service_type", 4);
            params = object.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Always produces an empty JSON object.
     */
    String genSrDialogParams() {
        String params = "";
        try {
            JSONObject dialog_param = new JSONObject();
            params = dialog_param.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Switches to the UI thread before calling JS. A partial result is sent as 2, a sentence end
     * as 6, an ASR error as 3, a mic error as 4 with ErrorUtils text, and completion as 5. Other
     * events are only logged.
     */
    @Override
    public void onNuiEventCallback(Constants.NuiEvent nuiEvent, final int resultCode, final int arg2, KwsResult kwsResult, final AsrResult asrResult) {
        LogUtils.e("event=" + nuiEvent + " resultCode=" + resultCode);
        ((Activity) mUniSDKInstance.getContext()).runOnUiThread(() -> {
            if (nuiEvent == Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(2, asrResult.asrResult));
            } else if (nuiEvent == Constants.NuiEvent.EVENT_SENTENCE_END) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(6, asrResult.asrResult));
            } else if (nuiEvent == Constants.NuiEvent.EVENT_ASR_ERROR) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(3, asrResult.asrResult));
            } else if (nuiEvent == Constants.NuiEvent.EVENT_MIC_ERROR) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(4, ErrorUtils.getMsgWithErrorCode(resultCode, "start")));
            } else if (nuiEvent == Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(5, "complete"));
            }
        });
    }

    /**
     * Example: with len 1280 it reads up to 1280 bytes into buf and returns the count. It returns
     * -1 when the recorder is missing or not initialized.
     */
    @Override
    public int onNuiNeedAudioData(byte[] buf, int len) {
        int ret = -1;
        if (mAudioRecorder != null && mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
            ret = mAudioRecorder.read(buf, 0, len);
        }
        return ret;
    }

    /**
     * OPEN starts recording and sends 11. CLOSE releases and drops the recorder, so the next start
     * builds a new one, and sends 13. PAUSE stops recording and sends 12.
     */
    @Override
    public void onNuiAudioStateChanged(Constants.AudioState state) {
        LogUtils.e("onNuiAudioStateChanged");
        if (state == Constants.AudioState.STATE_OPEN) {
            LogUtils.e("audio recorder start");
            if (mAudioRecorder != null)
                mAudioRecorder.startRecording();
            if (jsSrCallback != null)
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(11, "audio recorder start"));
        } else if (state == Constants.AudioState.STATE_CLOSE) {
            LogUtils.e("audio recorder close");
            if (mAudioRecorder != null) {
                mAudioRecorder.release();
                mAudioRecorder = null;
            }
            if (jsSrCallback != null)
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(13, "audio recorder close"));
        } else if (state == Constants.AudioState.STATE_PAUSE) {
            LogUtils.e("audio recorder pause");
            if (mAudioRecorder != null)
                mAudioRecorder.stop();
            if (jsSrCallback != null)
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(12, "audio recorder pause"));
        }
    }

    @Override
    public void onNuiAudioRMSChanged(float val) {

    }

    @Override
    public void onNuiVprEventCallback(Constants.NuiVprEvent event) {

    }

    /**
     * Interrupts any earlier reader thread before starting a new one. The new thread runs until
     * recording is cleared, and any exception, for example from a recorder released by destroy,
     * ends it without a report.
     */
    public void getRecordingBuffer() {
        if (startRecThread != null) {
            startRecThread.interrupt();
        }
        startRecThread = null;
        // reads raw PCM frames and forwards each one to the JS callback
        startRecThread = new Thread(() -> {
            // Runs at urgent audio priority so the reads keep pace with the recorder: one
            // 1280-byte frame arrives every 40 ms at 16 kHz.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] raw = new byte[WAVE_FRAME_SIZE];
            try {
                recording = true;
                while (recording) {
                    int read = mAudioRecorder.read(raw, 0, raw.length);
                    // Errors and empty reads are skipped. Only the bytes read are forwarded, so a
                    // code-14 event carries at most WAVE_FRAME_SIZE bytes.
                    if (read > 0) {
                        ByteArrayOutputStream bis = new ByteArrayOutputStream(read);
                        bis.write(raw, 0, read);
                        jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(14, bis.toByteArray()));
                        bis.close();
                    }
                }
            } catch (Exception e) {
            } finally {
                // Clears the flag on every kind of exit, so recording is false once the loop has
                // stopped.
                recording = false;
            }
        });
        startRecThread.start();
    }

    /**
     * Sends 1001 when the player reports that playback has started.
     */
    @Override
    public void playStart() {

        LogUtils.e("playStart");
        if (jsTtsCallback != null) {
            jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1001));
        }
    }

    @Override
    public void playSoundLevel(int db) {
    }

    //播放结束
    @Override
    public void playOver() {
        LogUtils.e("playOver");
        if (jsTtsCallback != null) {
            jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1005));
        }

    }

    /**
     * Continues only when the request code is 1001 and RECORD_AUDIO is granted. With an empty
     * permissions array the loop never runs, isAllGranted stays true, and listening starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isAllGranted = true;
        for (String per : permissions) {
            if (requestCode != 1001 || ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
            }
        }

        if (isAllGranted) {
            _startListening();
        }
    }

    /**
     * Clears recording first so the reader loop stops, then releases the recorder, both engines
     * and the player. Resetting the init flags makes the next start initialize again with the
     * current key, token and voice.
     */
    @UniJSMethod
    public void destroy() {
        LogUtils.e("destroy>>>>>>>>>>>>>");

        recording = false;
        mInitSr = false;
        mInitTts = false;
        try {
            if (output_file != null) {
                output_file.close();
            }
            output_file = null;
        } catch (Exception e) {
        }

        if (mAudioRecorder != null) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        if (nui_sr_instance != null) {
            nui_sr_instance.stopDialog();
            nui_sr_instance.release();
            nui_sr_instance = null;
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        if (nui_tts_instance != null) {
            nui_tts_instance.cancelTts("");
            nui_tts_instance.tts_release();
            nui_tts_instance = null;
        }
        if (startRecThread != null) {
            startRecThread.interrupt();
            startRecThread = null;
        }
    }

    final String mEncodeType = "pcm";
    /**
     * Volatile because JS-called methods write it while the reader thread reads it in its loop.
     */
    volatile boolean recording;
    /**
     * Holds the reader thread started by getRecordingBuffer. stopListening and destroy interrupt
     * it and set it to null.
     */
    Thread startRecThread;
    String accessKeyId = "";
    String accessKeySecret = "";
    long expireTime = 0;
}
