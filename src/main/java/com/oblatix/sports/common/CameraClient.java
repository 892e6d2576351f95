/*
 * A TCP client for the camera's line-based JSON command protocol. open connects, starts a reader
 * thread, then asks for a session and keeps the returned token, which write adds to every outgoing
 * request. A call either blocks on a Waiter until the reader thread hands over the reply with its
 * msg_id, or goes out through a single sender thread and has its reply delivered to the listeners.
 * A failed open, a successful open and link loss seen by the reader all report status through
 * DeviceUtils and the listeners.
 */
package com.oblatix.sports.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera's command client: one JSON object per line over TCP. After connecting it starts a
 * session (257) and puts the token it gets into every request. Replies go to the blocking caller
 * waiting for their msg_id, else to the listeners; msg_id 7 is a notification the camera pushes.
 * Listeners are called on the client's reader thread.
 */
public class CameraClient {

    /** The camera's TCP command port. */
    public static final int PORT = 7878;
    public static final int MSG_START_SESSION = 257;
    public static final int MSG_NOTIFY = 7;
    /** Timeout of the blocking calls that take none. */
    public static final int TIMEOUT = 10000;
    private static final String TAG = "cam_client";

    protected final String host;
    /**
     * Copy-on-write, so listeners may add or remove themselves while the reader thread is calling
     * them.
     */
    private final List<CommandListener> listeners = new CopyOnWriteArrayList<CommandListener>();
    /**
     * Blocking callers still awaiting a reply, in the order they registered. Guarded by locking
     * the list.
     */
    private final List<Waiter> waiters = new ArrayList<Waiter>();
    /**
     * One thread, so fire-and-forget commands leave in the order they were queued, and callers
     * never block on the socket.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Guards writer, which open sets and close clears while other threads write.
     */
    private final Object writeLock = new Object();
    private volatile Socket socket;
    private Writer writer;
    /**
     * Zero until a session starts. Written on the open thread and read by the sending threads,
     * hence volatile.
     */
    private volatile int token;

    public CameraClient(String host) {
        this.host = host;
    }

    public void addListener(CommandListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(CommandListener l) {
        listeners.remove(l);
    }

    /** Connects on a thread of its own; the listeners then get status 0, or -1 on failure. */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                open();
            }
        }, TAG).start();
    }

    /** Opens the link and the session; returns false (status -1) when either fails. */
    protected synchronized boolean open() {
        // Reset so the session request itself goes out with token 0, and a failed open keeps no
        // old token.
        token = 0;
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, PORT), TIMEOUT);
            // Stored before the reader starts, so readLoop can later tell whether its socket is
            // still the current one.
            socket = s;
            final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            synchronized (writeLock) {
                writer = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            }
            // The reader must run before the session request below, because that reply reaches
            // sendSync only through readLoop and dispatch.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop(s, in);
                }
            }, TAG).start();
            JSONObject reply = sendSync(new JSONObject().put("msg_id", MSG_START_SESSION), TIMEOUT);
            // A missing reply (timeout or lost link) or a negative rval fails the open. Otherwise
            // param carries the session token.
            if (reply == null || reply.optInt("rval") < 0) {
                throw new IOException("no session");
            }
            token = reply.optInt("param");
        } catch (Exception e) {
            Logger.error(TAG, "connect " + host + ":" + PORT + " failed: " + e);
            // Dropping the half-open link ends the reader thread, which finds its socket no longer
            // current and stays silent. So -1 is reported once, here.
            close();
            setStatus(-1);
            return false;
        }
        setStatus(0);
        return true;
    }

    /** Closes the link; no status reaches the listeners, the stored status becomes -1. */
    public void disconnect() {
        close();
        DeviceUtils.updateStatus(-1);
    }

    /** True when requests are answered to the blocking calls (the albums' direct path). */
    public boolean isDirectConnected() {
        return false;
    }

    /** Sends without waiting; the reply goes to the listeners. */
    public void sendCommand(int msgId, String param, String type) {
        sendJson(build(msgId, param, type, null));
    }

    public void sendJson(final JSONObject json) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                write(json);
            }
        });
    }

    /** Blocking, TIMEOUT ms; null on failure. */
    public JSONObject request(int msgId, String param, String type, String scope) {
        return sendCommandSync(msgId, param, type, scope, TIMEOUT);
    }

    /** Blocking; timeoutMs -1 waits forever. Null on timeout or a lost link. */
    public JSONObject sendCommandSync(int msgId, String param, String type, String scope, long timeoutMs) {
        return sendSync(build(msgId, param, type, scope), timeoutMs);
    }

    public JSONObject sendSync(JSONObject json, long timeoutMs) {
        // Registered before writing so that a reply arriving at once still finds its waiter.
        // Replies are matched by msg_id alone.
        Waiter waiter = new Waiter(json.optInt("msg_id"));
        synchronized (waiters) {
            waiters.add(waiter);
        }
        JSONObject reply = null;
        // A failed write returns null at once without waiting. The reply is taken only when
        // waitFor reports success.
        if (write(json) && waiter.done.waitFor(timeoutMs)) {
            reply = waiter.reply;
        }
        synchronized (waiters) {
            // Removed in every case, so a late reply to a timed-out request falls through to the
            // listeners instead.
            waiters.remove(waiter);
        }
        return reply;
    }

    protected JSONObject build(int msgId, String param, String type, String scope) {
        JSONObject json = new JSONObject();
        try {
            json.put("msg_id", msgId);
            // putOpt leaves out null values, so a missing param, type or scope never appears in
            // the request.
            json.putOpt("param", param);
            json.putOpt("type", type);
            json.putOpt("scope", scope);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private boolean write(JSONObject json) {
        try {
            // Stamped at send time, so a request built earlier carries the current session's
            // token. The passed-in object itself is changed.
            json.put("token", token);
            synchronized (writeLock) {
                // A null writer means there is no open link, and the caller gets false instead of
                // an exception.
                if (writer == null) {
                    return false;
                }
                // One JSON object per line, ended by CR LF, which matches the reader's
                // line-per-message framing.
                writer.write(json.toString() + "\r\n");
                writer.flush();
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "send failed: " + e);
            return false;
        }
    }

    private void readLoop(Socket s, BufferedReader in) {
        try {
            String line;
            // Blocks until a full line arrives. Null means the camera closed the stream.
            while ((line = in.readLine()) != null) {
                try {
                    dispatch(new JSONObject(line));
                } catch (JSONException e) {
                    // A malformed line is logged and skipped, and the loop keeps reading.
                    Logger.error(TAG, "bad line: " + line);
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
        // Only the current socket may report a loss. After close or a reconnect, the old reader
        // exits without touching the new link or sending a status.
        if (s == socket) {
            close();
            setStatus(-1);
        }
    }

    /** A reply or notification from the camera. */
    protected void dispatch(JSONObject json) {
        // A message without msg_id counts as a notification and never reaches a waiter.
        int msgId = json.optInt("msg_id", MSG_NOTIFY);
        if (msgId == MSG_NOTIFY) {
            for (CommandListener l : listeners) {
                l.onNotify(json);
            }
            return;
        }
        synchronized (waiters) {
            for (Waiter waiter : waiters) {
                // The first waiter with this msg_id that has no reply yet takes it. With two
                // blocking requests of msg_id 3 pending, the first reply goes to the earlier
                // caller and the second to the other.
                if (waiter.msgId == msgId && waiter.reply == null) {
                    waiter.reply = json;
                    waiter.done.signal();
                    return;
                }
            }
        }
        // Replies no waiter claims go to every listener. A reply without rval reports 0.
        int rval = json.optInt("rval");
        for (CommandListener l : listeners) {
            l.onResponse(json, msgId, rval);
        }
    }

    private void setStatus(int status) {
        // DeviceUtils is updated before the listeners are told.
        DeviceUtils.updateStatus(status);
        for (CommandListener l : listeners) {
            l.onStatusChange(status);
        }
    }

    protected void close() {
        // The field is cleared first so that the reader thread, whose readLine fails once the
        // socket closes, sees its socket is no longer current.
        Socket s = socket;
        socket = null;
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // already closed
        }
        synchronized (writeLock) {
            writer = null;
        }
        synchronized (waiters) {
            for (Waiter waiter : waiters) {
                // Ends the wait of every blocked caller, whose sendSync then returns null as for a
                // lost link.
                waiter.done.setWaiting(false);
            }
        }
    }

    private static class Waiter {
        final int msgId;
        final WaitObject done = new WaitObject();
        /**
         * Written by the reader thread and read by the waiting caller.
         */
        volatile JSONObject reply;

        Waiter(int msgId) {
            this.msgId = msgId;
        }
    }
}
