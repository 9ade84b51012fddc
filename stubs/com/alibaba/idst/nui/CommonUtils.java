/* Stand-in for the NUI speech SDK: the engine's workspace in the app's files. */
package com.alibaba.idst.nui;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CommonUtils {
    /** The assets folder whose files the engine needs in its workspace. */
    static final String ASSETS = "nui";

    public static String getModelPath(Context context) {
        return new File(context.getFilesDir(), ASSETS).getAbsolutePath();
    }

    /** Creates the workspace and copies the app's engine assets into it; false when it can't. */
    public static boolean copyAssetsData(Context context) {
        File workspace = new File(getModelPath(context));
        if (!workspace.isDirectory() && !workspace.mkdirs()) {
            return false;
        }
        try {
            copy(context.getAssets(), ASSETS, workspace);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(AssetManager assets, String path, File to) throws IOException {
        String[] names = assets.list(path);
        for (String name : names == null ? new String[0] : names) {
            String child = path + "/" + name;
            File target = new File(to, name);
            String[] grandchildren = assets.list(child);
            if (grandchildren != null && grandchildren.length > 0) {
                if (!target.isDirectory() && !target.mkdirs()) {
                    throw new IOException("can't create " + target);
                }
                copy(assets, child, target);
            } else {
                try (InputStream in = assets.open(child)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
