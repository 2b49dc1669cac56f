package com.valneria.gpm.utils;

public class ActivityHelper {
    public static String sMainActivity = null;

    public static String getCurrentActivityName() {
        return "";
    }
}
