package com.fentero.ali.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * The cache folder the engine writes its debug files to; clearCache removes it.
     */
    public static String getCacheDirPath(Context context) {
        return dir(new File(context.getCacheDir(), "nui_debug"));
    }

    /**
     * The plug-in's work folder, ending in the separator.
     */
    public static String getWorkDirPath(Context context) {
        return dir(context.getFilesDir()) + File.separator;
    }

    /**
     * The folder recordings are saved in, ending in the separator.
     */
    public static String getDirPath(Context context) {
        return dir(new File(context.getFilesDir(), "record")) + File.separator;
    }

    /**
     * Deletes file, and when it is a folder everything in it first.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static String dir(File file) {
        file.mkdirs();
        return file.getAbsolutePath();
    }
}
