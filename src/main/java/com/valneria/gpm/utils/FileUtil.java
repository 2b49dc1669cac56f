package com.valneria.gpm.utils;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
    /**
     * Removes what earlier runs of the SDK left in the app's files and nothing reads any more: a
     * QCC download that stopped half-way.
     */
    public static void cleanSpace(Context context) {
        context.deleteFile("apm_qcc_preonce_cache");
    }

    /**
     * Copies an asset into the app's files directory. A missing asset leaves dstFile as it was.
     */
    public static void cpAssetFile(Context context, String assetName, String dstFile) {
        try {
            copyToFile(context, context.getAssets().open(assetName), dstFile);
        } catch (IOException e) {
            GPMLogger.e("cpAssetFile " + assetName + " error: " + e.getMessage());
        }
    }

    public static void deleteFile(Context context, String fileName) {
        context.deleteFile(fileName);
    }

    /**
     * Copies one file of the app's files directory to another. A missing src leaves dst as it was.
     */
    public static void cpFileWithCtx(Context context, String src, String dst) {
        try {
            copyToFile(context, context.openFileInput(src), dst);
        } catch (IOException e) {
            GPMLogger.e("cpFileWithCtx " + src + " error: " + e.getMessage());
        }
    }

    private static void copyToFile(Context context, InputStream in, String dstFile) throws IOException {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(dstFile, Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            int readsize = 0;
            while ((readsize = in.read(buffer)) != -1) {
                out.write(buffer, 0, readsize);
            }
        } finally {
            in.close();
            if (null != out) {
                out.close();
            }
        }
    }
}
