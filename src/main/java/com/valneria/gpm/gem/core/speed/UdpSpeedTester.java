package com.valneria.gpm.gem.core.speed;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Sends one small datagram and times the echoed reply. The socket is opened at the first probe
 * and kept until release, so one tester can probe again and again.
 */
final class UdpSpeedTester extends AbsSpeedTester {
    private DatagramSocket mSocket = null;
    private int mSeq = 0;

    @Override
    public void release() {
        if (null != mSocket) {
            mSocket.close();
        }
    }

    @Override
    protected short getDelayInternal(InetAddress ip, int port, int timeoutMillis) {
        // GET_DELAY_FAILED (-1) on any failure: no reply within timeoutMillis, a closed socket, a
        // bad port.
        short delay = GET_DELAY_FAILED;
        try {
            if (null == mSocket) {
                mSocket = new DatagramSocket();
            }
            // The probe carries its sequence number, so a late reply to an earlier probe is not
            // taken for this one.
            byte[] probe = String.valueOf(++mSeq).getBytes();
            DatagramPacket reply = new DatagramPacket(new byte[64], 64);
            long nowMillis = getCurrentTimeMills();
            mSocket.send(new DatagramPacket(probe, probe.length, ip, port));
            do {
                long leftMillis = timeoutMillis - (getCurrentTimeMills() - nowMillis);
                if (leftMillis <= 0) {
                    return GET_DELAY_FAILED;
                }
                mSocket.setSoTimeout((int) leftMillis);
                mSocket.receive(reply);
            } while (!Arrays.equals(probe, Arrays.copyOf(reply.getData(), reply.getLength())));
            delay = (short) Math.min(timeoutMillis, getCurrentTimeMills() - nowMillis);
        } catch (Throwable ignore) {
        }
        return delay;
    }
}
