/*
 * Stand-in for the camera maker's streaming client SDK (no registry serves it): only the members
 * the app calls. npcOpen reads the camera's live stream (rtsp://host[:port]/live, DESCRIBE then
 * PLAY over TCP with interleaved "$" frames) on its own thread and hands the bytes to the data
 * callback: the session description as type 0, then each frame as type 1.
 */
package org.hik.np;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one shared instance whose handles count up from 0 in npcCreate. npcOpen takes each handle
 * once, until npcClose removes its socket. Closing that socket ends the reader thread through its
 * IOException. The transmit-mode, timeout and message-callback setters keep nothing and return 0,
 * and npcOpen ignores its url bytes, so streaming is always over TCP to the created URL.
 */
public class NPClient {

    public static class NPCSignalProtocol {
    }

    public static class NPCTransmit {
        public static final int NPC_TRANSMIT_UDP = 1;
    }

    private static NPClient instance;

    private final Map<Integer, String> urls = new HashMap<Integer, String>();
    private final Map<Integer, Socket> sockets = new HashMap<Integer, Socket>();
    private int nextId;

    public static synchronized NPClient getInstance() {
        if (instance == null) {
            instance = new NPClient();
        }
        return instance;
    }

    public synchronized int npcCreate(String url, int protocol) {
        if (url == null) {
            return -1;
        }
        urls.put(nextId, url);
        return nextId++;
    }

    public int npcSetTransmitMode(int id, int mode, int reserved) {
        return 0;
    }

    public int npcSetTimeout(int id, int millis) {
        return 0;
    }

    public int npcSetMsgCallBack(int id, NPClientCB.NPCMsgCB callback, Object user) {
        return 0;
    }

    public synchronized int npcOpen(final int id, final NPClientCB.NPCDataCB callback, byte[] url) {
        if (!urls.containsKey(id) || sockets.containsKey(id)) {
            return -1;
        }
        final URI uri = URI.create(urls.get(id));
        final Socket socket = new Socket();
        sockets.put(id, socket);
        new Thread(new Runnable() {
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), 5000);
                    OutputStream out = socket.getOutputStream();
                    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    out.write(("DESCRIBE " + uri + " RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    byte[] sdp = new byte[readHead(in)];
                    in.readFully(sdp);
                    callback.onNPCData(id, 0, sdp, sdp.length, null);
                    out.write(("PLAY " + uri + " RTSP/1.0\r\nCSeq: 2\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    readHead(in);
                    while (in.readByte() == '$') {
                        in.readUnsignedByte();
                        byte[] frame = new byte[in.readUnsignedShort()];
                        in.readFully(frame);
                        callback.onNPCData(id, 1, frame, frame.length, null);
                    }
                } catch (IOException e) {
                    // closed by npcClose, or the camera stopped
                }
            }
        }, "npclient-" + id).start();
        return 0;
    }

    /** Reads a reply's head and returns its Content-Length (0 if none). */
    private static int readHead(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith("\r\n\r\n")) {
            sb.append((char) in.readUnsignedByte());
        }
        for (String line : sb.toString().split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                return Integer.parseInt(line.substring(15).trim());
            }
        }
        return 0;
    }

    public synchronized int npcClose(int id) {
        Socket socket = sockets.remove(id);
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    public synchronized int npcDestroy(int id) {
        npcClose(id);
        return urls.remove(id) == null ? -1 : 0;
    }
}
