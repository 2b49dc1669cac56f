package com.valneria.gpm.utils;

import android.content.Context;

public class FileUtil {
    public static void cleanSpace(Context context) {
    }

    public static void cpAssetFile(Context context, String assetName, String dstFile) {
    }

    public static void deleteFile(Context context, String fileName) {
    }

    public static void cpFileWithCtx(Context context, String src, String dst) {
    }
}
