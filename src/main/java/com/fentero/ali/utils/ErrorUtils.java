package com.fentero.ali.utils;

import android.media.AudioRecord;

public class ErrorUtils {

    /**
     * A readable message for an engine error code in the given step, e.g. "start failed: ...".
     * Microphone errors carry the AudioRecord read's own code.
     */
    public static String getMsgWithErrorCode(int code, String step) {
        String reason;
        switch (code) {
            case AudioRecord.ERROR_INVALID_OPERATION:
                reason = "the microphone is not recording";
                break;
            case AudioRecord.ERROR_BAD_VALUE:
                reason = "the microphone was read with bad parameters";
                break;
            case AudioRecord.ERROR_DEAD_OBJECT:
                reason = "the microphone is no longer available";
                break;
            case AudioRecord.ERROR:
                reason = "the microphone could not be read";
                break;
            default:
                reason = "engine error";
        }
        return step + " failed: " + reason + " (" + code + ")";
    }
}
