/* Stand-in for the NUI speech SDK: a recognition result, its JSON text in asrResult. */
package com.alibaba.idst.nui;

public class AsrResult {
    public String asrResult;

    public AsrResult(String asrResult) {
        this.asrResult = asrResult;
    }
}
