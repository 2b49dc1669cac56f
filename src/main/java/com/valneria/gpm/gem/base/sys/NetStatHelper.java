package com.valneria.gpm.gem.base.sys;

import com.valneria.gpm.utils.GPMLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Packet, drop and error counters of the Wi-Fi (wlan*) and mobile (rmnet*) interfaces, summed over
 * the interfaces of each kind, from the kernel's /proc/net/dev.
 */
public class NetStatHelper {
    /**
     * Read at every getNetStat; tests point it at a file of their own.
     */
    static String sNetDevPath = "/proc/net/dev";

    public static class DevNetStat {
        public long wlan_snd_packets;
        public long wlan_rcv_packets;
        public long wlan_snd_drops;
        public long wlan_rcv_drops;
        public long wlan_snd_errs;
        public long wlan_rcv_errs;
        public long rmnet_snd_packets;
        public long rmnet_rcv_packets;
        public long rmnet_snd_drops;
        public long rmnet_rcv_drops;
        public long rmnet_snd_errs;
        public long rmnet_rcv_errs;
    }

    /**
     * A line is "name: rx bytes packets errs drop fifo frame compressed multicast, tx bytes
     * packets errs drop ...". Other interfaces, the two header lines and short lines are skipped;
     * an unreadable file gives all zeros.
     */
    public static DevNetStat getNetStat() {
        DevNetStat stat = new DevNetStat();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(sNetDevPath), "UTF-8"));
            String line;
            while (null != (line = reader.readLine())) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String[] v = line.substring(colon + 1).trim().split("\\s+");
                if (v.length < 12) {
                    continue;
                }
                if (name.startsWith("wlan")) {
                    stat.wlan_rcv_packets += Long.parseLong(v[1]);
                    stat.wlan_rcv_errs += Long.parseLong(v[2]);
                    stat.wlan_rcv_drops += Long.parseLong(v[3]);
                    stat.wlan_snd_packets += Long.parseLong(v[9]);
                    stat.wlan_snd_errs += Long.parseLong(v[10]);
                    stat.wlan_snd_drops += Long.parseLong(v[11]);
                } else if (name.startsWith("rmnet")) {
                    stat.rmnet_rcv_packets += Long.parseLong(v[1]);
                    stat.rmnet_rcv_errs += Long.parseLong(v[2]);
                    stat.rmnet_rcv_drops += Long.parseLong(v[3]);
                    stat.rmnet_snd_packets += Long.parseLong(v[9]);
                    stat.rmnet_snd_errs += Long.parseLong(v[10]);
                    stat.rmnet_snd_drops += Long.parseLong(v[11]);
                }
            }
        } catch (Exception e) {
            GPMLogger.w("[NetStatHelper] getNetStat failed: " + e);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return stat;
    }

    /**
     * Each counter of cur less the same counter of pre; a null pre counts as all zeros.
     */
    public static DevNetStat getNetStatDiff(DevNetStat cur, DevNetStat pre) {
        DevNetStat diff = new DevNetStat();
        if (null == cur) {
            return diff;
        }
        if (null == pre) {
            pre = diff;
        }
        diff.wlan_snd_packets = cur.wlan_snd_packets - pre.wlan_snd_packets;
        diff.wlan_rcv_packets = cur.wlan_rcv_packets - pre.wlan_rcv_packets;
        diff.wlan_snd_drops = cur.wlan_snd_drops - pre.wlan_snd_drops;
        diff.wlan_rcv_drops = cur.wlan_rcv_drops - pre.wlan_rcv_drops;
        diff.wlan_snd_errs = cur.wlan_snd_errs - pre.wlan_snd_errs;
        diff.wlan_rcv_errs = cur.wlan_rcv_errs - pre.wlan_rcv_errs;
        diff.rmnet_snd_packets = cur.rmnet_snd_packets - pre.rmnet_snd_packets;
        diff.rmnet_rcv_packets = cur.rmnet_rcv_packets - pre.rmnet_rcv_packets;
        diff.rmnet_snd_drops = cur.rmnet_snd_drops - pre.rmnet_snd_drops;
        diff.rmnet_rcv_drops = cur.rmnet_rcv_drops - pre.rmnet_rcv_drops;
        diff.rmnet_snd_errs = cur.rmnet_snd_errs - pre.rmnet_snd_errs;
        diff.rmnet_rcv_errs = cur.rmnet_rcv_errs - pre.rmnet_rcv_errs;
        return diff;
    }
}
