/*
 * Turns the active network into one code: no connected network gives 0, Wi-Fi is recognised by its
 * type before anything else, and a mobile network is sorted by its radio subtype into a
 * generation.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The active network as one number: 0 none or unknown, 1 2G, 2 3G, 3 4G, 4 Wi-Fi, 5 5G. GEM's
 * DevicesInfo.getNetworkState hands this same value on.
 */
public class NetworkUtil {
    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // This check runs before the type test, so a Wi-Fi network that is not yet connected gives
        // 0, not 4.
        if (info == null || !info.isConnected()) {
            return 0;
        }

        // The type is tested first so that a Wi-Fi network's subtype is never read as a mobile
        // generation.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 4;
        }

        // Mobile networks by generation; any other network (ethernet, bluetooth) has no subtype
        // and counts as unknown.
        switch (info.getSubtype()) {
            // For example, an EDGE connection reports subtype NETWORK_TYPE_EDGE, lands here and
            // gives 1 (2G).
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 3;
            // 5G takes 5 rather than 4 because 4 is already Wi-Fi, so past 3 the codes are not in
            // generation order.
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            // Any subtype not named above gives 0, the same as no connection, so callers cannot
            // tell those two cases apart.
            default:
                return 0;
        }
    }
}
