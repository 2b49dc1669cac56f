package com.valneria.gpm.utils;

import android.content.Context;

public class FileUtil {
    /**
     * Removes what earlier runs of the SDK left in the app's files and nothing reads any more: a
     * QCC download that stopped half-way.
     */
    public static void cleanSpace(Context context) {
        context.deleteFile("apm_qcc_preonce_cache");
    }

    public static void cpAssetFile(Context context, String assetName, String dstFile) {
    }

    public static void deleteFile(Context context, String fileName) {
    }

    public static void cpFileWithCtx(Context context, String src, String dst) {
    }
}
