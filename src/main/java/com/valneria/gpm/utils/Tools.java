package com.valneria.gpm.utils;

public class Tools {
    /**
     * Hands the argument back as it is: the stored addresses stay encoded in this build.
     */
    public static String decodeToString(String encoded) {
        return encoded;
    }
}
