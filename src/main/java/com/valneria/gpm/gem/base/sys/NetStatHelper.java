package com.valneria.gpm.gem.base.sys;

public class NetStatHelper {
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

    public static DevNetStat getNetStat() {
        return new DevNetStat();
    }

    public static DevNetStat getNetStatDiff(DevNetStat cur, DevNetStat pre) {
        return new DevNetStat();
    }
}
