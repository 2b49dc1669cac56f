/*
 * Holds fixed version code, version name and sub-version number as compile-time constants.
 */
package com.valneria.gpm;

public final class GPMBuildConfig {
    public static final int VERSION_CODE = 816;
    public static final String VERSION_NAME = "8.0.16.2.2.12";
    public static final int SUB_VERSION_CODE = 20230315;
}
