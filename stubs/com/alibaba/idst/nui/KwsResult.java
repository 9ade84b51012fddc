/* Stand-in for the NUI speech SDK: a keyword-spotting result; the stand-in spots no keywords. */
package com.alibaba.idst.nui;

public class KwsResult {
}
