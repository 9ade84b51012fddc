/*
 * Bridges a uni-app JavaScript page to a native speech SDK for three jobs: live speech
 * recognition, text-to-speech playback and plain microphone capture. init must run first, because
 * it builds the model, cache and work paths that the ticket and init-parameter builders read
 * later. Recognition goes startListening, then _startListening, then the SDK callbacks
 * onNuiAudioStateChanged, onNuiNeedAudioData and onNuiEventCallback. Synthesis goes startTts, then
 * Initialize's callback object, then AudioPlayer and its playStart and playOver callbacks. Every
 * result reaches JavaScript through one of two kept-alive callbacks as a ResultUtils JSON status
 * code, and destroy resets both flows.
 */
package com.fentero.ali.bak;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.text.TextUtils;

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
import com.fentero.ali.utils.TranslateUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the recognizer's callbacks and the audio player's callbacks itself, so one instance
 * holds all the state for both pipelines.
 */
public class ASRModule extends UniModule implements INativeNuiCallback, AudioPlayerCallback {
    String appKey = "";
    String token = "";
    String translateAppId = "";
    String translateAppKey = "";
    String workPath = "";
    String debugPath = "";

    /**
     * Stored by startListening and reused by every recognition, recorder and raw-PCM event until
     * the next startListening replaces it.
     */
    UniJSCallback jsSrCallback = null;
    /**
     * Stored by startTts; the TTS event handlers, playStart, playOver and stopTts all report
     * through it.
     */
    UniJSCallback jsTtsCallback = null;
    NativeNui nui_sr_instance = null;
    AudioRecord mAudioRecorder = null;
    /**
     * Stays true after the first successful SDK initialize, so later starts only reset parameters;
     * destroy clears it.
     */
    boolean mInitSr = false;
    boolean mInitTts = false;
    NativeNui nui_tts_instance = null;
    AudioPlayer mAudioPlayer;
    /**
     * Opened on TTS start, appended to by the data callback and closed on end, cancel or error,
     * but only while b_savewav is set.
     */
    OutputStream output_file = null;
    /**
     * Nothing in this class sets it back to false, so once saveTts is called every later synthesis
     * is also written to disk.
     */
    boolean b_savewav = false;
    String mExtStorage = "";
    String mDebugPath = "";
    String mFontName = "siqi";
    /**
     * When true, listening bypasses the recognizer and streams raw PCM frames to JavaScript
     * through getRecordingBuffer.
     */
    boolean onlyRecord = false;
    Thread startRecThread = null;


    /**
     * Recreates both SDK instances on each call, and answers 0 or -1 depending only on whether the
     * asset copy succeeded.
     */
    @UniJSMethod
    public void init(UniJSCallback callback) {
        LogUtils.e("init>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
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
        LogUtils.e("token set");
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
     * Deletes both debug trees: the recognizer's saved audio under debugPath and the saved TTS PCM
     * files under mDebugPath.
     */
    @UniJSMethod
    public void clearCache() {
        File file = new File(debugPath);
        if (file.exists()) FileUtils.delete(file);
        file = new File(mDebugPath);
        if (file.exists()) FileUtils.delete(file);
    }

    @UniJSMethod
    public void translate(String text, int mode, int index, UniJSCallback callback) {
        // Mode 0 treats the input as Chinese and the reply as English; any other mode swaps them.
        // For example, with mode 0 and index 3, the reply msg is sent as {index:3, zh:text,
        // en:msg} with code 7. An empty reply produces no callback at all.
        TranslateUtils.translate((Activity) mUniSDKInstance.getContext(), translateAppId, translateAppKey, text, mode, msg -> {
            if (!TextUtils.isEmpty(msg)) {
                Map<String, Object> data = new HashMap<>();
                data.put("index", index);
                if (mode == 0) {
                    data.put("zh", text);
                    data.put("en", msg);
                } else {
                    data.put("en", text);
                    data.put("zh", msg);
                }
                callback.invokeAndKeepAlive(ResultUtils.toJson(7, data));
            }
        });
    }

    @UniJSMethod
    public void startTts(String text, UniJSCallback callback) {
        // The callback is stored before anything else, so that Initialize can report a failed
        // initialize through it.
        jsTtsCallback = callback;
        if (nui_tts_instance == null) {
            nui_tts_instance = new NativeNui(Constants.ModeType.MODE_TTS);
        }
        if (mAudioPlayer == null) {
            mAudioPlayer = new AudioPlayer(this);
        }

        if (!mInitTts) {
            // A failed Initialize has already reported -1 and leaves mInitTts false, so the next
            // startTts tries to initialize again.
            if (Initialize() != 0) {
                return;
            }
        }
        mInitTts = true;
        // The count comes from the SDK's UTF-8 character counter, not String.length. At 300
        // characters the short mode "0" is used, and from 301 characters on the long mode "1" is
        // used.
        int chars = nui_tts_instance.getUtf8CharsNum(text);
        LogUtils.e("chars:" + chars + " of text:" + text);

        if (chars > 300) {
            LogUtils.e("text exceed 300 chars.");
            //长文本合成
            nui_tts_instance.setparamTts("tts_version", "1");
        } else {
            //短文本合成
            nui_tts_instance.setparamTts("tts_version", "0");
        }

        nui_tts_instance.startTts("1", "", text);
    }

    /**
     * Pauses both the SDK's synthesis and the local player. The SDK's pause event then pauses the
     * player again and reports 1003.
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
     * Code 1006 is sent right away, separately from the 1002 that the cancel event will later
     * send.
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
        if (jsTtsCallback != null)
            jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1006));
    }

    //TTS

    int Initialize() {
        INativeTtsCallback tts_callback = new INativeTtsCallback() {
            @Override
            public void onTtsEventCallback(INativeTtsCallback.TtsEvent event, String task_id, int retCode) {
                LogUtils.e("tts event:" + event + " task id " + task_id + " ret " + retCode);
                // Start does three things in order: it reports 1000, opens the optional save file
                // and then starts the player, which waits for the data callbacks to feed it.
                if (event == INativeTtsCallback.TtsEvent.TTS_EVENT_START) {
                    if (jsTtsCallback != null)
                        jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1000));
                    if (b_savewav) {
                        try {
                            // For example, with mFontName "siqi" and task id "t1", the file is
                            // mDebugPath + "/siqi_t1.pcm". The stream is opened in append mode, so
                            // a repeated task id adds to the existing file.
                            String savepath = mDebugPath + "/" + mFontName + "_" + task_id + ".pcm";
                            File file = new File(savepath);
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            file.createNewFile();
                            output_file = new FileOutputStream(file, true);
                        } catch (IOException e) {
                            LogUtils.e("output_file创建失败>>" + e.getMessage());
                        }
                    }
                    if (mAudioPlayer != null) {
                        mAudioPlayer.play();
                    }
                    LogUtils.e("start play");
                } else if (event == INativeTtsCallback.TtsEvent.TTS_EVENT_END || event == INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL || event == INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR) {
                    LogUtils.e("play end");
                    if (mAudioPlayer != null) {
                        // tell mAudioPlayer that no more data will be sent.
                        mAudioPlayer.isFinishSend(true);
                    }

                    if (b_savewav) {
                        try {
                            if (output_file != null) {
                                output_file.close();
                            }
                        } catch (IOException e) {
                            LogUtils.e("e>>" + e.getMessage());
                        }
                        LogUtils.e("path>>" + mDebugPath + "/" + mFontName + "_" + task_id + ".pcm");
                        if (jsTtsCallback != null) {
                            // The path is rebuilt from the current mFontName, so it matches the
                            // file opened at start only if the speaker has not changed in between.
                            jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1002, mDebugPath + "/" + mFontName + "_" + task_id + ".pcm"));
                        }
                    } else {
                        if (jsTtsCallback != null) {
                            jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1002));
                        }
                    }

                    if (event == INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR) {
                        // The message is read from the SDK's "error_msg" parameter instead of
                        // being passed in with the event.
                        String error = nui_tts_instance.getparamTts("error_msg");
                        LogUtils.e("TTS_EVENT_ERROR error_code:" + retCode + " errmsg:" + error);
                        if (jsTtsCallback != null) {
                            jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(-1, "error_code:" + retCode + ",error_msg:" + error));
                        }
                    }
                } else if (event == INativeTtsCallback.TtsEvent.TTS_EVENT_PAUSE) {
                    // mAudioPlayer pause.
                    if (mAudioPlayer != null) {
                        mAudioPlayer.pause();
                    }
                    LogUtils.e("play pause");
                    if (jsTtsCallback != null)
                        jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1003));
                } else if (event == INativeTtsCallback.TtsEvent.TTS_EVENT_RESUME) {
                    // mAudioPlayer resume.
                    if (mAudioPlayer != null) {
                        mAudioPlayer.play();
                    }
                    LogUtils.e("play resume");
                    if (jsTtsCallback != null)
                        jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1004));
                }

            }

            @Override
            public void onTtsDataCallback(String info, int info_len, byte[] data) {
                // Send data to mAudioPlayer to play.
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
        // The ticket carries the credentials and workspace set through setAppKey, setToken and
        // init, so those calls must come before the first startTts.
        int ret = nui_tts_instance.tts_initialize(tts_callback, genTicket(), Constants.LogLevel.LOG_LEVEL_VERBOSE, true);
        if (ret != 0) {
            LogUtils.e("create failed");
            if (jsTtsCallback != null) {
                jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(-1, "start error:" + ret));
            }
            return -1;
        }
        // Voice, rate and subtitles are only set here. The SDK keeps the first speaker until
        // destroy clears mInitTts, while a later setSpeaker only changes the saved file names.
        nui_tts_instance.setparamTts("font_name", mFontName);
        // This must stay equal to SAMPLE_RATE, which the player receives on the next line.
        // Otherwise the PCM would play back at the wrong speed.
        nui_tts_instance.setparamTts("sample_rate", "16000");
        mAudioPlayer.setSampleRate(SAMPLE_RATE);
        nui_tts_instance.setparamTts("enable_subtitle", "1"); // "0": not enable subtitle, "1": enable subtitle.
        return ret;
    }


    /**
     * Builds the TTS ticket as a JSON string, and returns an empty string if JSON building throws.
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

    //实时语音识别

    @UniJSMethod
    public void startListening(UniJSCallback callback) {
        jsSrCallback = callback;

        String[] permissions = {android.Manifest.permission.RECORD_AUDIO};
        // Without the record permission, the request uses code 1001. onRequestPermissionsResult
        // checks that code and continues into _startListening once the permission is granted.
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, 1001);
        } else {
            _startListening();
        }
    }

    /**
     * Creates the recorder lazily, since STATE_CLOSE and destroy both release it and set it to
     * null. WAVE_FRAME_SIZE doubles as the recorder's internal buffer size.
     */
    void _startListening() {
        LogUtils.e("startListening>>>>>>>>>");
        if (nui_sr_instance == null) {
            nui_sr_instance = new NativeNui();
        }
        if (mAudioRecorder == null) {
            mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, WAVE_FRAME_SIZE);
        }

        // Record-only mode never touches the recognizer. It restarts capture, reports 11 and hands
        // reading over to the background thread.
        if (onlyRecord) {
            mAudioRecorder.stop();
            mAudioRecorder.startRecording();
            jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(11, "audio recorder start"));
            if (onlyRecord) {
                getRecordingBuffer();
            }
            return;
        }

        // Initialize runs only once. Later starts only re-send the parameters and open a new
        // dialog, and a failed init leaves mInitSr false so the next start retries it.
        if (!mInitSr) {
            // 获取配置参数
            String params_init = genSrInitParams();
            // 初始化SDK
            int result = nui_sr_instance.initialize(this, params_init, Constants.LogLevel.LOG_LEVEL_VERBOSE, false);

            LogUtils.e("_start>>" + result);
            if (result != 0) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(-1, "start error:" + result));
                return;
            }
        }
        mInitSr = true;
        nui_sr_instance.setParams(genSrParams());
        // 启动对话识别
        int ret = nui_sr_instance.startDialog(Constants.VadMode.TYPE_P2T, genSrDialogParams());
        LogUtils.e("start>>" + ret);

        if (ret == 0) {
            jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(0, "start success:" + ret));
        } else {
            jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(-1, "start fail:" + ret));
        }
    }

    /**
     * In record-only mode, clearing the volatile flag is what ends the reader loop, and the
     * recorder is stopped but kept for the next start. In recognition mode, stopDialog is used and
     * the SDK's own state callbacks stop or release the recorder.
     */
    @UniJSMethod
    public void stopListening() {
        if (onlyRecord) {
            recording = false;
            if (startRecThread != null)
                startRecThread.interrupt();
            startRecThread = null;
            if (mAudioRecorder != null) mAudioRecorder.stop();
            if (jsSrCallback != null)
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(12, "audio recorder pause"));
            return;
        }
        if (nui_sr_instance == null) {
            return;
        }

        long ret = nui_sr_instance.stopDialog();
        LogUtils.e("cancel dialog " + ret + " end");
        if (jsSrCallback != null)
            jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(1, "stop:" + ret));
    }

    /**
     * The save_wav and debug_path settings make the SDK write debug audio under debugPath, which
     * clearCache removes.
     */
    String genSrInitParams() {
        JSONObject object = new JSONObject();
        object.put("app_key", appKey);
        object.put("token", token);
        object.put("device_id", DeviceUtils.getDeviceId(mUniSDKInstance.getContext()));
        object.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1");
        object.put("workspace", workPath);
        object.put("save_wav", "true"); // 保存音频debug信息
        object.put("debug_path", debugPath);
        object.put("service_mode", "1");
        return object.toString();
    }

    /**
     * Requests intermediate results, which arrive as partial-result events and are forwarded with
     * code 2. Service type 4 is passed through as given.
     */
    String genSrParams() {
        String params = "";
        try {
            JSONObject nls_config = new JSONObject();
            nls_config.put("enable_intermediate_result", true);//返回中间结果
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
     * Always produces the JSON text of an empty object.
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

    @Override
    public int onNuiNeedAudioData(byte[] buffer, int len) {
        if (mAudioRecorder != null && mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
            return mAudioRecorder.read(buffer, 0, len);
        }
        return -1;
    }

    @Override
    public void onNuiEventCallback(Constants.NuiEvent event, final int resultCode, final int arg2, KwsResult kwsResult, final AsrResult asrResult) {
        LogUtils.e("event=" + event + " resultCode=" + resultCode);
        ((Activity) mUniSDKInstance.getContext()).runOnUiThread(() -> {
            if (event == Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT) {
                // 当前临时识别结果
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(2, asrResult.asrResult));
            } else if (event == Constants.NuiEvent.EVENT_SENTENCE_END) {
                // 当前句子的最终识别结果
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(6, asrResult.asrResult));
            } else if (event == Constants.NuiEvent.EVENT_ASR_ERROR) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(3, asrResult.asrResult));
            } else if (event == Constants.NuiEvent.EVENT_MIC_ERROR) {
                // Only the microphone error turns resultCode into a message, through ErrorUtils
                // with the "start" context. The other events forward the SDK's result text.
                String msg = ErrorUtils.getMsgWithErrorCode(resultCode, "start");
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(4, msg));
            } else if (event == Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(5, "complete"));
            }
        });
    }

    @Override
    public void onNuiAudioStateChanged(Constants.AudioState state) {
        LogUtils.e("onNuiAudioStateChanged");
        // The SDK decides when the mic opens, pauses and closes. Close releases the recorder
        // completely, so _startListening must build a new one afterwards.
        if (state == Constants.AudioState.STATE_OPEN) {
            LogUtils.e("audio recorder start");
            if (mAudioRecorder != null) {
                mAudioRecorder.startRecording();
            }
            if (jsSrCallback != null) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(11, "audio recorder start"));
            }
        } else if (state == Constants.AudioState.STATE_CLOSE) {
            LogUtils.e("audio recorder close");
            if (mAudioRecorder != null) {
                mAudioRecorder.release();
                mAudioRecorder = null;
            }
            if (jsSrCallback != null) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(13, "audio recorder close"));
            }
        } else if (state == Constants.AudioState.STATE_PAUSE) {
            LogUtils.e("audio recorder pause");
            if (mAudioRecorder != null) {
                mAudioRecorder.stop();
            }
            if (jsSrCallback != null) {
                jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(12, "audio recorder pause"));
            }
        }
    }

    @Override
    public void onNuiAudioRMSChanged(float val) {

    }

    @Override
    public void onNuiVprEventCallback(Constants.NuiVprEvent event) {

    }

    /**
     * ///////////////////////////////////////////////////////////////////////
     * ///////-----------------------音频读取处理-------------------------////////
     * ///////////////////////////////////////////////////////////////////////
     */
    public final static int SAMPLE_RATE = 16000;
    final static int WAVE_FRAME_SIZE = 1280; // 40ms of 16kHz 16-bit mono audio


    final String mEncodeType = "pcm";

    /**
     * Volatile because the JavaScript thread clears it in stopListening and destroy, while the
     * reader thread polls it in its loop.
     */
    volatile boolean recording;

    //for recorder pcm

    public void getRecordingBuffer() {
        if (startRecThread != null) startRecThread.interrupt();
        startRecThread = null;
        startRecThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] tempBuffer = new byte[WAVE_FRAME_SIZE];
            int readSize;
            try {
                recording = true;
                while (recording) {
                    // The read blocks until a frame is ready. At 16 kHz mono 16-bit, that paces
                    // the loop at about 25 frames per second.
                    readSize = mAudioRecorder.read(tempBuffer, 0, tempBuffer.length);
                    // Errors and empty reads are filtered out. Only the bytes read are sent.
                    if (readSize > 0) {
                        // The copy holds exactly readSize bytes, so a short read of, say, 640
                        // bytes is sent as 640 bytes rather than the full 1280-byte buffer.
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(readSize);
                        outputStream.write(tempBuffer, 0, readSize);
                        jsSrCallback.invokeAndKeepAlive(ResultUtils.toJson(14, outputStream.toByteArray()));
                        outputStream.close();
                    }
                }
            } catch (Exception e) {
                //如果音频数据(pcm)发送有问题，recording = false停止循环
            } finally {
                recording = false;
            }
        });
        startRecThread.start();
    }

    @Override
    public void playSoundLevel(int value) {

    }

    /**
     * The player reports its own start as 1001, which is separate from the SDK's synthesis-start
     * code 1000.
     */
    @Override
    public void playStart() {
        LogUtils.e("playStart");
        if (jsTtsCallback != null)
            jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1001));
    }

    /**
     * Reported as 1005 when the player finishes, which comes after the SDK's 1002 once buffered
     * audio has drained.
     */
    @Override
    public void playOver() {
        LogUtils.e("playOver");
        if (jsTtsCallback != null)
            jsTtsCallback.invokeAndKeepAlive(ResultUtils.toJson(1005));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (String permission : permissions) {
            if (requestCode != 1001 || ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        _startListening();
    }

    @UniJSMethod
    public void destroy() {
        LogUtils.e("destroy>>>>>>>>>>>>>");
        recording = false;
        mInitSr = false;
        mInitTts = false;
        try {
            if (output_file != null)
                output_file.close();
            output_file = null;
        } catch (Exception e) {
        }

        if (mAudioRecorder != null) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        if (nui_sr_instance != null) {
            // The dialog is stopped before release, so the recognizer is no longer running when
            // its native resources are freed.
            nui_sr_instance.stopDialog();
            nui_sr_instance.release();
            nui_sr_instance = null;
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        if (nui_tts_instance != null) {
            // Synthesis is cancelled before tts_release. Its cancel event may still run the
            // finishing path, which checks for a null player and a null file stream.
            nui_tts_instance.cancelTts("");
            nui_tts_instance.tts_release();
            nui_tts_instance = null;
        }
        if (startRecThread != null) {
            startRecThread.interrupt();
            startRecThread = null;
        }
    }

}
