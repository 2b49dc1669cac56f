/*
 * Measures delay to a host as the milliseconds a plain TCP connect takes, capped at the given
 * timeout, and returns a fixed 1000 when connecting throws.
 */
package com.valneria.gpm.gem.core.speed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

final class TcpSpeedTester extends AbsSpeedTester {
    private static final short GET_DELAY_FAILED = 1000;

    @Override
    public void release() {
    }

    @Override
    public short getDelayInternal(InetAddress host, int port, int timeoutMillis) {
        short delay = GET_DELAY_FAILED;
        Socket socket = null;
        try {
            socket = new Socket();
            long nowMillis = getCurrentTimeMills();
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            socket.connect(socketAddress, timeoutMillis);
            long finishMills = getCurrentTimeMills();
            // A connect finishing in 45 ms under a 3000 ms timeout yields 45; any thrown error
            // skips this line, so delay stays 1000.
            delay = (short) Math.min(timeoutMillis, finishMills - nowMillis);
        } catch (Throwable ignore) {
        } finally {
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        return delay;
    }
}
