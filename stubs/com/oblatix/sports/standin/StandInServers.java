/*
 * Stand-in for the camera device, continued (no app code): the stand-in camera's file and stream
 * servers. HTTP on port 80 serves its media folder as /DCIM/... and /tmp/fuse_d/DCIM/... with
 * byte ranges; FTP on port 21 (Apache FtpServer) takes the firmware upload with the empty login the
 * app gives; port 554 serves rtsp://<camera>/live: DESCRIBE gives a session description, PLAY
 * streams the newest video's bytes as interleaved "$" frames, in a loop.
 */
package com.oblatix.sports.standin;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.USER;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.impl.DefaultFtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each listener runs its accept loop on a thread added to the camera's listening list. Each
 * connection then gets its own thread and is served only while the camera is powered on. The
 * socket is kept in open, so close can cut every live connection. start sets the fields close
 * uses, so start must run first. A finished FTP upload sets the camera's lastUpload.
 */
class StandInServers implements AutoCloseable {
    static final int HTTP_PORT = 80, FTP_PORT = 21, LIVE_PORT = 554;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final StandInCamera camera;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket http, live;
    private FtpServer ftp;

    StandInServers(StandInCamera camera) {
        this.camera = camera;
    }

    StandInServers start() throws IOException {
        http = listen(HTTP_PORT, "standin-http", new Handler() {
            public void serve(Socket s) throws IOException {
                http(s);
            }
        });
        live = listen(LIVE_PORT, "standin-live", new Handler() {
            public void serve(Socket s) throws IOException {
                live(s);
            }
        });
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(camera.address.getHostAddress());
        listener.setPort(FTP_PORT);
        factory.addListener("default", listener.createListener());
        // The app logs in with an empty user name, which FtpServer refuses: it is taken as anonymous.
        CommandFactoryFactory commands = new CommandFactoryFactory();
        final USER user = new USER();
        commands.addCommand("USER", new AbstractCommand() {
            public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request)
                    throws IOException, FtpException {
                user.execute(session, context, request.hasArgument() ? request : new DefaultFtpRequest("USER anonymous"));
            }
        });
        factory.setCommandFactory(commands.createCommandFactory());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(camera.uploadDir.getAbsolutePath());
        anonymous.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        try {
            factory.getUserManager().save(anonymous);
            Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
            ftplets.put("upload", new DefaultFtplet() {
                public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
                    camera.lastUpload = new File(camera.uploadDir, request.getArgument());
                    return FtpletResult.DEFAULT;
                }
            });
            factory.setFtplets(ftplets);
            ftp = factory.createServer();
            ftp.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
        return this;
    }

    public void close() throws IOException {
        http.close();
        live.close();
        synchronized (open) {
            for (Socket s : open) {
                s.close();
            }
        }
        ftp.stop();
    }

    private interface Handler {
        void serve(Socket s) throws IOException;
    }

    private ServerSocket listen(int port, final String name, final Handler handler) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(camera.address, port));
        camera.listening.add(StandInCamera.thread(name, new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        open.add(s);
                        StandInCamera.thread(name, new Runnable() {
                            public void run() {
                                try {
                                    if (camera.isPoweredOn()) {
                                        handler.serve(s);
                                    }
                                } catch (IOException e) {
                                    // the app closed early
                                } finally {
                                    try {
                                        open.remove(s);
                                        s.close();
                                    } catch (IOException e) {
                                        // closed
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }));
        return server;
    }

    /** Reads a request's lines up to the blank line; null at end of stream. */
    private static String[] readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
            if (sb.length() >= 4 && sb.substring(sb.length() - 4).equals("\r\n\r\n")) {
                return sb.toString().split("\r\n");
            }
        }
        return null;
    }

    private static String header(String[] head, String name) {
        for (String line : head) {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    private void http(Socket s) throws IOException {
        String[] head = readHead(new BufferedInputStream(s.getInputStream()));
        OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
        String[] line = head == null ? new String[0] : head[0].split(" ");
        if (line.length < 2) {
            return;
        }
        String target = line[1].replaceFirst("^[a-z]+://[^/]*", "");
        File f = camera.file(URLDecoder.decode(target.replaceFirst("\\?.*", ""), "UTF-8"));
        if (f == null || !f.isFile()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return;
        }
        long length = f.length(), start = 0, end = length - 1;
        String range = header(head, "Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        // Only a single bytes=first-last range with at least one end given counts. Any other form,
        // such as several ranges, gets the whole file with 200.
        boolean partial = m != null && m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0);
        if (partial && m.group(1).isEmpty()) {
            // A suffix range takes the last bytes: bytes=-500 of a 2000-byte file gives start 1500
            // and end 1999. A suffix longer than the file starts at 0.
            start = Math.max(0, length - Long.parseLong(m.group(2)));
        } else if (partial) {
            start = Long.parseLong(m.group(1));
            // An end past the file is cut to the last byte: bytes=100-5000 of 2000 bytes sends
            // 100-1999.
            end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
        }
        if (partial && start >= length) {
            out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                    + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return;
        }
        String name = f.getName().toUpperCase();
        String type = name.endsWith(".JPG") || name.endsWith(".THM") ? "image/jpeg" : name.endsWith(".MP4") ? "video/mp4"
                : "application/octet-stream";
        out.write(((partial ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + end + "/" + length
                : "HTTP/1.1 200 OK") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + (end - start + 1)
                + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (!"HEAD".equals(line[0])) {
            RandomAccessFile file = new RandomAccessFile(f, "r");
            try {
                file.seek(start);
                byte[] buf = new byte[65536];
                for (long left = end - start + 1; left > 0; ) {
                    int n = file.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    left -= n;
                }
            } finally {
                file.close();
            }
        }
        out.flush();
    }

    private void live(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String[] head;
        while ((head = readHead(in)) != null) {
            String cseq = "RTSP/1.0 200 OK\r\nCSeq: " + header(head, "CSeq") + "\r\n";
            if (head[0].startsWith("DESCRIBE")) {
                byte[] sdp = ("v=0\r\no=- 0 0 IN IP4 " + camera.address.getHostAddress() + "\r\ns=live\r\n"
                        + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n").getBytes(StandardCharsets.US_ASCII);
                out.write((cseq + "Content-Type: application/sdp\r\nContent-Length: " + sdp.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(sdp);
            } else if (head[0].startsWith("PLAY")) {
                out.write((cseq + "\r\n").getBytes(StandardCharsets.US_ASCII));
                stream(out);
                return;
            } else {
                out.write((cseq + "\r\n").getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
        }
    }

    /** Sends the newest video's bytes, 1400 a frame, about 140 KB/s, until the app or the camera stops. */
    private void stream(OutputStream out) throws IOException {
        byte[] buf = new byte[1404];
        buf[0] = '$';
        while (camera.isPoweredOn()) {
            File video = StandInCamera.newest(camera.mediaDir, ".MP4", null);
            if (video == null) {
                sleep(200);
                continue;
            }
            InputStream in = new BufferedInputStream(new java.io.FileInputStream(video));
            try {
                for (int n; (n = in.read(buf, 4, 1400)) > 0 && camera.isPoweredOn(); ) {
                    // Each frame head is '$', channel 0 (buf[1] is never set), then the 16-bit
                    // length, high byte first. n is at most 1400, so it fits.
                    buf[2] = (byte) (n >> 8);
                    buf[3] = (byte) n;
                    out.write(buf, 0, n + 4);
                    out.flush();
                    sleep(10);
                }
            } finally {
                in.close();
            }
        }
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
