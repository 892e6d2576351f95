/*
 * Wraps a DatagramSocket for one request and reply exchange with a camera. Callers create it, set
 * a timeout, send, optionally receive, then close.
 */
package com.oblatix.sports.common;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpClientSocket {

    /**
     * Reused for every receive; a datagram longer than 1024 bytes is cut to that length.
     */
    private byte[] buffer = new byte[1024];

    private DatagramSocket socket = null;

    public UdpClientSocket() throws Exception {
        // Binds to any free local port, which is where replies must come back.
        socket = new DatagramSocket();
    }

    /**
     * ip and port are not used; the first datagram from any sender is returned.
     */
    public final String receive(String ip, int port) throws Exception {

        DatagramPacket pack = new DatagramPacket(buffer, buffer.length);

        // Blocks until a datagram arrives or the timeout passes, which throws
        // SocketTimeoutException.
        socket.receive(pack);

        // Decodes only the received length, using the platform default charset.
        String data = new String(pack.getData(), 0, pack.getLength());

        Logger.debug("haha", "buf length = " + buffer.length + ",data length = " + pack.getLength());

        return data;
    }

    public final DatagramPacket send(String ip, int port, byte[] btbuf) throws IOException {
        // getByName parses a literal IP directly and looks up a host name otherwise.
        DatagramPacket pack = new DatagramPacket(btbuf, btbuf.length, InetAddress.getByName(ip), port);
        socket.send(pack);

        return pack;
    }

    public final void close() {
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setTimeout(int millis) throws Exception {
        // Zero means receive waits with no time limit.
        socket.setSoTimeout(millis);
    }
}
