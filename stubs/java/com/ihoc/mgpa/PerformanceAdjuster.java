/*
 * Stand-in for the TGPA performance adjuster, which is not served by any registry. It answers the
 * key "XID" with an id made once per process.
 */
package com.ihoc.mgpa;

import java.util.UUID;

public class PerformanceAdjuster {
    private static final String XID = UUID.randomUUID().toString();

    public String getDataFromTGPA(String key, String value) {
        if ("XID".equals(key)) {
            return XID;
        }
        return null;
    }
}
