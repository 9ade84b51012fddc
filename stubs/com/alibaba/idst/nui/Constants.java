/* Stand-in for the NUI speech SDK (the engine and its cloud can't be had here): its enums, as the sources use them. */
package com.alibaba.idst.nui;

public class Constants {
    public enum ModeType { MODE_DIALOG, MODE_TTS }

    public enum LogLevel { LOG_LEVEL_VERBOSE }

    public enum VadMode { TYPE_P2T }

    public enum AudioState { STATE_OPEN, STATE_PAUSE, STATE_CLOSE }

    public enum NuiEvent {
        EVENT_ASR_PARTIAL_RESULT, EVENT_SENTENCE_END, EVENT_ASR_ERROR, EVENT_MIC_ERROR, EVENT_TRANSCRIBER_COMPLETE
    }

    public enum NuiVprEvent { }
}
