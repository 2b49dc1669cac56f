/*
 * Holds two network probes for GEM. One lists the active network's DNS servers as text. The other
 * times how long the Wi-Fi gateway takes to answer a reachability check.
 */
package com.valneria.gpm.gem.base.sys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.valneria.gpm.utils.GPMLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

public class NetworkUtils {
    /**
     * This is the limit for isReachable, so a gateway slower than one second is treated as
     * unreachable.
     */
    private static final int PING_TIMEOUT_MILLS = 1000;

    /**
     * The DNS servers of the active network, comma-separated ("8.8.8.8,8.8.4.4"); "" when there
     * are none or before API 23.
     */
    public static String getLocalDnsServers(Context context) {
        StringBuilder servers = new StringBuilder();
        // The cut-off exists because ConnectivityManager.getActiveNetwork came with API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "";
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties properties = cm.getLinkProperties(cm.getActiveNetwork());
            if (null == properties) {
                return "";
            }
            List<InetAddress> dnsServers = properties.getDnsServers();
            for (InetAddress server : dnsServers) {
                if (servers.length() > 0) {
                    servers.append(',');
                }
                servers.append(server.getHostAddress());
            }
        } catch (Exception e) {
            GPMLogger.w("[NetworkUtils] getLocalDnsServers failed: " + e);
        }
        // The builder is returned after the catch, so a failure partway through still returns the
        // servers joined so far.
        return servers.toString();
    }

    /**
     * Milliseconds for the Wi-Fi gateway to answer, -1 when there is no gateway or it does not
     * answer within a second.
     */
    public static int pingGateway(Context context) throws IOException {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = null == wm ? null : wm.getDhcpInfo();
        // A gateway of 0 holds no address, so it is treated the same as having no DHCP info.
        if (null == dhcpInfo || 0 == dhcpInfo.gateway) {
            return -1;
        }
        // DhcpInfo keeps the address with its first byte lowest.
        int gateway = dhcpInfo.gateway;
        InetAddress address = InetAddress.getByAddress(new byte[]{
                (byte) gateway, (byte) (gateway >> 8), (byte) (gateway >> 16), (byte) (gateway >> 24)});
        // nanoTime is monotonic, so a wall-clock change during the check cannot skew the delay.
        long start = System.nanoTime();
        if (!address.isReachable(PING_TIMEOUT_MILLS)) {
            return -1;
        }
        // Nanoseconds become whole milliseconds, truncated: 2,700,000 ns gives 2.
        return (int) ((System.nanoTime() - start) / 1000000L);
    }
}
