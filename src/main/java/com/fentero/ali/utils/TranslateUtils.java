/*
 * Splits mixed Chinese and English text by character class, and asks a web translation service to
 * translate between Chinese and English. translate makes the request on a new background thread,
 * turns any unusable reply into an empty string and hands the result back on the Activity's UI
 * thread.
 */
package com.fentero.ali.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.fentero.ali.model.TranslateBean;
import com.fentero.ali.net.Sender;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class TranslateUtils {

    public static boolean isChinese(char c) {
        String s = String.valueOf(c);
        // Matches one character from the CJK unified ideograph block, whose bounds the escapes fix
        // at compile time.
        return s.matches("[\u4E00-\u9FA5]");
    }


    public static boolean isEnglish(char c) {
        // Any letter outside that block counts, so Cyrillic or accented letters are treated as
        // English too.
        return Character.isLetter(c) && !isChinese(c);
    }

    public static String getZh(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Keeps Chinese plus digits, spaces and punctuation, so "苹果Apple 2" gives "苹果 2".
            if (!isEnglish(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String getEn(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Drops only Chinese characters, so the same input gives "Apple 2".
            if (!isChinese(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void translate(Activity context, String appKey, String accessKeySecret, String text, int type, OnTranslateListener listener) {
        // Type 0 translates Chinese to English and any other value English to Chinese; the request
        // runs off the caller's thread, and listener must not be null.
        new Thread(() -> {
            // the source text is written as an escaped JSON string literal
            String response = Sender.sendPost("https://mt.cn-hangzhou.aliyuncs.com/api/translate/web/ecommerce", "{\n" +
                    " \"FormatType\": \"text\",\n" +
                    " \"SourceLanguage\": \"" + (type == 0 ? "zh" : "en") + "\",\n" +
                    " \"TargetLanguage\": \"" + (type == 0 ? "en" : "zh") + "\",\n" +
                    " \"SourceText\": " + new Gson().toJson(String.valueOf(text)) + ",\n" +
                    " \"Scene\": \"title\"\n" +
                    "}", appKey, accessKeySecret);
            TranslateBean translateBean;
            try {
                translateBean = new Gson().fromJson(response, TranslateBean.class);
            } catch (JsonParseException e) {
                // A malformed reply is handled like a missing one instead of ending the thread
                // with an exception.
                translateBean = null;
            }
            String translateText;
            // A null bean, missing data or empty translated text all become an empty string, which
            // is what the listener gets on failure.
            if (translateBean == null || translateBean.data == null || TextUtils.isEmpty(translateBean.data.translated)) {
                translateText = "";
            } else {
                translateText = translateBean.data.translated;
            }
            LogUtils.e(text + ">>翻译结果>>" + translateText);
            // Runs on the UI thread so the listener can touch views directly.
            context.runOnUiThread(() -> listener.onResult(translateText));
        }).start();
    }
    public interface OnTranslateListener {
        void onResult(String data);
    }

}
