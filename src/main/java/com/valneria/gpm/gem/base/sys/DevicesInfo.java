package com.valneria.gpm.gem.base.sys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.valneria.gpm.apm.NetworkUtil;
import com.valneria.gpm.utils.GPMLogger;

/**
 * Network type, Wi-Fi and mobile signal figures, read from Android. Every getter answers -1 (or
 * "none") when Android has no answer.
 */
public class DevicesInfo {
    /**
     * The last mobile signal level (0 to 4) the listener heard of, -1 until it hears one.
     */
    private static volatile int sSignalLevel = -1;

    /**
     * The network state's name, by APM's numbers: "none", "2g", "3g", "4g", "wifi", "5g".
     */
    private static final String[] NETWORK_NAMES = {"none", "2g", "3g", "4g", "wifi", "5g"};

    /**
     * "wifi", "2g", "3g", "4g" or "5g" for a connected network, "none" for no network or one of
     * unknown generation.
     */
    public static String getNetworkName(Context context) {
        return NETWORK_NAMES[getNetworkState(context)];
    }

    /**
     * APM's network state, 4 meaning Wi-Fi.
     */
    public static int getNetworkState(Context context) {
        return NetworkUtil.getNetworkState(context);
    }

    public static int getWifiRssi(Context context) {
        WifiInfo info = getWifiInfo(context);
        return null == info ? -1 : info.getRssi();
    }

    /**
     * In Mbps.
     */
    public static int getWifiLinkSpeed(Context context) {
        WifiInfo info = getWifiInfo(context);
        return null == info ? -1 : info.getLinkSpeed();
    }

    public static int getSignalLevel() {
        return sSignalLevel;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return null != info && info.isConnected();
    }

    /**
     * The listener is made and registered on the main thread, whose looper then delivers the
     * signal changes, so the caller's thread needs no looper.
     */
    public static void startMobileSignalListener(Context context) {
        if (null == context) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                    if (null == tm) {
                        return;
                    }
                    tm.listen(new PhoneStateListener() {
                        @Override
                        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                            super.onSignalStrengthsChanged(signalStrength);
                            // getLevel came with API 23.
                            if (null != signalStrength && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                sSignalLevel = signalStrength.getLevel();
                            }
                        }
                    }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                } catch (Throwable tr) {
                    GPMLogger.w("[DevicesInfo] startMobileSignalListener failed: " + tr);
                }
            }
        });
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return null == cm ? null : cm.getActiveNetworkInfo();
        } catch (Throwable tr) {
            GPMLogger.w("[DevicesInfo] getActiveNetworkInfo failed: " + tr);
            return null;
        }
    }

    private static WifiInfo getWifiInfo(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return null == wm ? null : wm.getConnectionInfo();
        } catch (Throwable tr) {
            GPMLogger.w("[DevicesInfo] getWifiInfo failed: " + tr);
            return null;
        }
    }
}
