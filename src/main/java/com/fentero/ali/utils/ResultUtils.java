package com.fentero.ali.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds what JS receives: {"code": code} or {"code": code, "data": data}.
 */
public class ResultUtils {

    public static JSONObject toJson(int code) {
        JSONObject object = new JSONObject();
        object.put("code", code);
        return object;
    }

    public static JSONObject toJson(int code, Object data) {
        JSONObject object = toJson(code);
        object.put("data", data);
        return object;
    }
}
