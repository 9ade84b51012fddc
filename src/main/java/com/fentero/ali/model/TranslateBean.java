package com.fentero.ali.model;

/**
 * The translation service's reply, as far as TranslateUtils reads it.
 */
public class TranslateBean {
    public Data data;

    public static class Data {
        public String translated;
    }
}
