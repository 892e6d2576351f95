/*
 * Stand-in for the camera device (no app code): a Wi-Fi action camera on one address, for runs and
 * tests on loopback. It answers both families the app talks to (S1 hotspot and S5/CarVR, see
 * code-survey/protocol.md) from its own state and a media folder that plays its SD card's DCIM:
 * UDP 9898 status and power, JSON lines on TCP 7878, and through StandInServers HTTP 80, FTP 21
 * and a live stream on 554. Run: java com.oblatix.sports.standin.StandInCamera MEDIA_DIR [ADDRESS]
 */
package com.oblatix.sports.standin;

import com.oblatix.sports.standin.firmware.FirmwareServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Nothing is captured from a sensor: every new photo or video is a copy of the newest file of its
 * kind in the media folder, with a video's .THM and _THM.MP4 copied beside it. When there is no
 * such file, a photo is a blank 160x120 JPEG and a video is an 8-byte file. Card space, battery
 * level and the clock come from this object's fields and the media folder's size.
 */
public class StandInCamera {
    public static final int UDP_PORT = 9898, COMMAND_PORT = 7878;
    /** The card's DCIM folder as camera paths name it; the media folder stands for it. */
    public static final String CARD = "/tmp/fuse_d/DCIM";
    public static final int IDLE = 0, RECORDING = 1, TIMELAPSE = 2, BUSY = 3;
    static final String[] FLOWS = {"Video", "Single", "Burst", "Timelapse"};
    static final String[] S1_MODES = {"video", "precise", "burst", "precise_cont"};
    private static final String[] S1_STATUS = {"Capture_Mode", "App_Status", "Sd_Card_Status", "Firmware_Version"};
    /**
     * The card size is fixed here, whatever card a real camera holds. Free space is this size
     * minus the media folder's size, and it is 0 whenever sdCard is not "normal".
     */
    private static final long TOTAL_KB = 31116288L;

    /** group ("S1": the hotspot camera's keys), key, kind (List, Switch, SwitchCheck, Value, Info), default, choices. */
    private static final String[][] TABLE = {
            {"S1", "Video_Resolution", "List", "1920x1080 30P 16:9", "3840x2160 30P 16:9", "2560x1440 30P 16:9",
                    "1920x1080 60P 16:9", "1920x1080 30P 16:9", "1280x720 60P 16:9"},
            {"S1", "Record_Mode", "List", "continue", "continue", "loop"},
            {"S1", "Photo_Size", "List", "12M (4000x3000 4:3)", "12M (4000x3000 4:3)", "8M (3264x2448 4:3)", "5M (2592x1944 4:3)"},
            {"S1", "Burst_Rate", "List", "5 p / 1 s", "3 p / 1 s", "5 p / 1 s", "10 p / 1 s"},
            {"S1", "Timelapse_Photo", "List", "1", "0.5", "1", "2", "5", "10", "30", "60"},
            {"S1", "Timelapse_Mode", "List", "Photo_Timelapse", "Photo_Timelapse", "Video_Timelapse"},
            {"S1", "White_Balance", "List", "auto", "auto", "daylight", "cloudy", "fluorescent", "incandescent"},
            {"S1", "ISO", "List", "auto", "auto", "100", "200", "400", "800", "1600"},
            {"S1", "Poweroff_Minutes", "List", "off", "off", "3", "5", "10"},
            {"S1", "G_Sensor", "Switch", "off", "on", "off"},
            {"S1", "GPS", "Switch", "off", "on", "off"},
            {"Video Settings", "Record Mode", "List", "Video", "Video", "Video Photo/5s", "Video Photo/10s"},
            {"Video Settings", "Resolution", "List", "1080P", "4K", "2.7K", "1080P SuperView", "1080P", "720P"},
            {"Video Settings", "Frame Rate", "List", "30fps", "30fps", "60fps", "120fps"},
            {"Video Settings", "Field Of View", "List", "Wide", "Wide", "Medium", "Narrow"},
            {"Video Settings", "Protune", "Switch", "Off", "On", "Off"},
            {"Video Settings", "Reset Protune", "SwitchCheck", "N/A"},
            {"Single Settings", "Megapixels", "List", "12 MP", "12 MP", "8 MP", "5 MP"},
            {"Single Settings", "Shutter", "List", "Auto", "Auto", "2 S", "5 S", "10 S"},
            {"Single Settings", "Dewarping", "Switch", "Off", "On", "Off"},
            {"Burst Settings", "Megapixels", "List", "12 MP", "12 MP", "8 MP", "5 MP"},
            {"Burst Settings", "Burst Rate", "List", "5/1 S", "3/1 S", "5/1 S", "10/1 S", "10/2 S"},
            {"Timelapse Settings", "Timelapse Mode", "List", "Photo", "Video", "Photo"},
            {"Timelapse Settings", "Interval", "List", "1 S", "0.5 S", "1 S", "2 S", "5 S", "10 S", "30 S", "60 S"},
            {"Timelapse Settings", "Resolution", "List", "1080P", "2.7K", "1080P", "720P"},
            {"Timelapse Settings", "Megapixels", "List", "12 MP", "12 MP", "8 MP", "5 MP"},
            {"General Settings", "Driving Mode", "Switch", "Off", "On", "Off"},
            {"General Settings", "Set Date And Time", "Value", ""},
            {"General Settings", "Auto Power Off", "List", "Off", "Off", "1 Min", "3 Min", "5 Min"},
            {"General Settings", "Firmware Version", "Info", ""},
            {"General Settings", "Reset Wi-Fi", "SwitchCheck", "N/A"},
            {"General Settings", "Camera Reset", "SwitchCheck", "N/A"},
    };

    static class Setting {
        final String group, key, kind, def;
        final String[] choices;
        String value;

        Setting(String[] row) {
            group = row[0];
            key = row[1];
            kind = row[2];
            def = value = row[3];
            choices = Arrays.copyOfRange(row, 4, row.length);
        }
    }

    public final File mediaDir, uploadDir;
    final InetAddress address;
    /** Identity the camera reports (UDP Devicetype, 11, 1539); tests may change them before connecting. */
    public volatile String cameraType = "S5", firmwareVersion = "V3.0.0", hardwareVersion = "H1.0", serial = "SN2016000001";
    /** Length of an emergency recording (CarVR 1078), in seconds. */
    public volatile int emergencySeconds = 10;
    /** Commands the camera takes but never answers (for timeouts). */
    public final Set<Integer> unanswered = Collections.synchronizedSet(new HashSet<Integer>());

    private final Map<String, Setting> settings = new LinkedHashMap<String, Setting>();
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<Object[]> pending = new ArrayList<Object[]>();
    private final List<AutoCloseable> servers = new ArrayList<AutoCloseable>();
    /** The threads that accept on the servers: a closed port is free again only once they have left. */
    final List<Thread> listening = new CopyOnWriteArrayList<Thread>();
    private ScheduledExecutorService timer;
    private volatile boolean poweredOn = true;
    private String flow = "Video", sdCard = "normal", wifiSsid, wifiKey, gps = "";
    /**
     * The battery level starts at 100 and changes only through setBattery. A real camera's reading
     * follows its battery.
     */
    private int capture = IDLE, battery = 100, nextToken = 1, counter;
    private long captureStart, clockOffset;
    private boolean viewfinder, emergency;
    volatile File lastUpload;

    public StandInCamera(File mediaDir, String address) throws IOException {
        this.mediaDir = mediaDir;
        this.address = InetAddress.getByName(address == null ? "127.0.0.1" : address);
        mediaDir.mkdirs();
        uploadDir = Files.createTempDirectory("standin-ftp").toFile();
        for (String[] row : TABLE) {
            settings.put(row[0] + "/" + row[1], new Setting(row));
        }
        resetWifi();
    }

    public static void main(String[] args) throws Exception {
        StandInCamera camera = new StandInCamera(new File(args.length > 0 ? args[0] : "media"), args.length > 1 ? args[1] : null);
        camera.start();
        System.out.println("stand-in camera on " + camera.address.getHostAddress() + ", media " + camera.mediaDir);
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        timer = Executors.newSingleThreadScheduledExecutor(daemon("standin-timer"));
        // A closed socket's port is released only once its blocked receive ends: reuse it at once.
        final DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(address, UDP_PORT));
        final ServerSocket commands = new ServerSocket();
        commands.setReuseAddress(true);
        commands.bind(new InetSocketAddress(address, COMMAND_PORT));
        servers.add(udp);
        servers.add(commands);
        listening.add(thread("standin-udp", new Runnable() {
            public void run() {
                byte[] buf = new byte[1024];
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udp.receive(p);
                        byte[] out = udp(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                        if (out != null) {
                            udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                        }
                    } catch (IOException e) {
                        // closed, or a bad datagram
                    }
                }
            }
        }));
        listening.add(thread("standin-commands", new Runnable() {
            public void run() {
                while (!commands.isClosed()) {
                    try {
                        Socket s = commands.accept();
                        if (!poweredOn) {
                            s.close();
                            continue;
                        }
                        Session session = new Session(s);
                        sessions.add(session);
                        thread("standin-session", session);
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }));
        servers.add(new StandInServers(this).start());
    }

    public synchronized void stop() {
        for (AutoCloseable c : servers) {
            try {
                c.close();
            } catch (Exception e) {
                // already closed
            }
        }
        servers.clear();
        closeSessions();
        if (timer != null) {
            timer.shutdownNow();
        }
        for (Thread t : listening) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        listening.clear();
    }

    // ---- what tests and runs may look at or change ----

    public boolean isPoweredOn() {
        return poweredOn;
    }

    /** Sets the power state without telling anyone, e.g. to start with the camera off. */
    public synchronized void setPoweredOn(boolean on) {
        if (!on) {
            capture = IDLE;
            emergency = false;
            closeSessions();
        }
        poweredOn = on;
    }

    public synchronized String getFlow() {
        return flow;
    }

    /** IDLE, RECORDING (video, also the car recorder's loop), TIMELAPSE or BUSY (burst, night shot). */
    public synchronized int getCaptureState() {
        return capture;
    }

    public synchronized boolean isRecording() {
        return capture == RECORDING;
    }

    public synchronized boolean isEmergencyRecording() {
        return emergency;
    }

    /** A setting by key, or by "group/key" (e.g. "Timelapse Settings/Resolution"); S1 status keys too. */
    public synchronized String getSetting(String key) {
        Setting st = settings.containsKey(key) ? settings.get(key) : find(null, key);
        return st != null ? value(st) : Arrays.asList(S1_STATUS).contains(key) ? s1Value(key) : null;
    }

    /** Every request received (TCP commands and UDP datagrams), oldest first. */
    public List<JSONObject> getReceived() {
        synchronized (received) {
            return new ArrayList<JSONObject>(received);
        }
    }

    /** The last request with this msg_id, or null. */
    public JSONObject lastReceived(int msgId) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).optInt("msg_id", -1) == msgId) {
                    return received.get(i);
                }
            }
        }
        return null;
    }

    public int getSessionCount() {
        return sessions.size();
    }

    public synchronized void setBattery(int level) {
        battery = level;
        note("battery", String.valueOf(level), "Notify_Battery_Level", batteryS5());
        flush();
    }

    /** "normal", "full", "error" or "no card"; tells the connected apps. */
    public synchronized void setSdCard(String state) {
        sdCard = state;
        String[] s1 = {"sd card insert", "warning card full", "STORAGE_IO_ERROR", "sdcard removed"};
        String[] s5 = {"insert", "full", "error", "remove"};
        int i = Arrays.asList("normal", "full", "error", "no card").indexOf(state);
        note(s1[i], "", "Notify_Sd_Card", s5[i]);
        flush();
    }

    /** The camera's clock, as set by Date_Time / Set Date And Time. */
    public synchronized long getClock() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** The last file the FTP upload wrote, or null. */
    public File getLastUpload() {
        return lastUpload;
    }

    // ---- UDP ----

    private synchronized byte[] udp(String text) {
        JSONObject req;
        try {
            req = new JSONObject(text.trim());
        } catch (JSONException e) {
            return null;
        }
        received.add(req);
        String param = req.optString("param");
        if ("PowerOn".equals(param)) {
            poweredOn = true;
        } else if ("PowerOff".equals(param)) {
            setPoweredOn(false);
        } else if ("Status".equals(param)) {
            return obj("msg_id", req.optInt("msg_id"), "rval", 0, "PowerON", poweredOn ? "Yes" : "No",
                    "Devicetype", cameraType).toString().getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    // ---- TCP commands ----

    private class Session implements Runnable {
        final Socket socket;
        final Writer out;
        Boolean s5;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    JSONObject req;
                    try {
                        req = new JSONObject(line.trim());
                    } catch (JSONException e) {
                        continue;
                    }
                    received.add(req);
                    synchronized (StandInCamera.this) {
                        JSONObject reply = handle(this, req);
                        if (reply != null) {
                            send(reply);
                        }
                        flush();
                    }
                }
            } catch (IOException e) {
                // the app went away
            } finally {
                close();
            }
        }

        synchronized void send(JSONObject o) {
            try {
                out.write(o + "\r\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private JSONObject handle(Session s, JSONObject req) {
        int id = req.optInt("msg_id");
        String param = req.optString("param"), type = req.optString("type");
        if (unanswered.contains(id)) {
            return null;
        }
        if (s.s5 == null && (id >= 1024 && id < 1281 || id == 1536 || id == 1537 || id == 1539 || id == 4096
                || id == 1 && "Setup".equals(param))) {
            s.s5 = true;
        } else if (s.s5 == null && (id >= 3 && id <= 13 || id >= 259 && id <= 770)) {
            s.s5 = id == 3 && param.length() > 0;
        }
        Setting st;
        String path;
        int e;
        switch (id) {
            case 257:
                return ok(id, "param", nextToken++);
            case 1:
                if ("Setup".equals(param)) {
                    Set<String> groups = new java.util.LinkedHashSet<String>();
                    for (Setting g : settings.values()) {
                        if (!"S1".equals(g.group)) {
                            groups.add(g.group);
                        }
                    }
                    return ok(id, "keys", new JSONArray(groups));
                }
                String v = getSetting(type);
                return v == null ? err(id, -1) : ok(id, "type", type, "param", v);
            case 2:
                return set(id, req.optString("scope", null), type, param);
            case 3:
                JSONArray list = new JSONArray();
                if (param.length() > 0) {
                    for (Setting g : settings.values()) {
                        if (g.group.equals(param)) {
                            boolean choices = g.kind.equals("List") || g.kind.equals("Switch");
                            list.put(obj("name", g.key, "permission", settable(g) ? "settable" : "readonly",
                                    "type", g.kind.equals("Info") ? "Value" : g.kind, "value", value(g),
                                    "choices", new JSONArray(Arrays.asList(choices ? g.choices : new String[0]))));
                        }
                    }
                    return list.length() == 0 ? err(id, -1) : ok(id, "param", param, "options", list);
                }
                for (String k : S1_STATUS) {
                    list.put(obj(k, s1Value(k)));
                }
                for (Setting g : settings.values()) {
                    if ("S1".equals(g.group)) {
                        list.put(obj(g.key, g.value));
                    }
                }
                return ok(id, "param", list);
            case 4:
                if (sdError() == -103 || capture != IDLE) {
                    return err(id, sdError() == -103 ? -103 : -1);
                }
                File[] all = mediaDir.listFiles();
                for (File f : all == null ? new File[0] : all) {
                    delete(f);
                }
                sdCard = "normal";
                return ok(id);
            case 5:
                return ok(id, "type", type, "param", "total".equals(type) ? totalKb() : freeKb());
            case 6:
                long n = "video".equals(type) ? count(".MP4") : "photo".equals(type) ? count(".JPG")
                        : freeKb() / ("video_ability".equals(type) ? 3750 : 4096);
                return ok(id, "type", type, "param", String.valueOf(n));
            case 8:
                return ok(id, "param", md5Matches(param) ? "sucessfully" : "failed");
            case 9:
                st = find("S1", param);
                return st == null ? err(id, -1) : ok(id, "param", param, "permission", settable(st) ? "settable" : "readonly",
                        "options", new JSONArray(Arrays.asList(st.choices)));
            case 10:
                gps = param;
                return ok(id);
            case 11:
                String info = obj("serial num", serial, "info version", "1.0", "firmware version", firmwareVersion,
                        "wifi version", "1.0", "wifi bootloader version", "1.0", "camera type", cameraType).toString();
                return ok(id, "param", info.substring(1, info.length() - 1));
            case 13:
                return ok(id, "type", "battery", "param", String.valueOf(battery));
            case 259:
            case 260:
                viewfinder = id == 259;
                note(viewfinder ? "vf_start" : "vf_stop", "", null, null);
                return ok(id);
            case 513:
            case 1072:
                e = startRecording();
                return e != 0 ? err(id, e) : ok(id);
            case 514:
            case 1073:
                if (capture != RECORDING) {
                    return err(id, -1);
                }
                path = add("VID", "MP4", folder());
                capture = IDLE;
                return ok(id, "param", path, "Video Ability", videoAbility());
            case 515:
                return ok(id, "param", capture == IDLE ? 0 : (getClock() - captureStart) / 1000);
            case 769:
                String mode = s1Value("Capture_Mode");
                if ((e = ready()) != 0) {
                    return err(id, e);
                } else if ("precise".equals(mode)) {
                    path = add("PIC", "JPG", folder());
                    note("photo_taken", path, null, null);
                    return ok(id, "param", path);
                } else if ("burst".equals(mode)) {
                    burst(leadingNumber(find("S1", "Burst_Rate").value));
                    return ok(id);
                } else if ("precise_cont".equals(mode)) {
                    startCapture(TIMELAPSE);
                    note("precise_cont_start", "", null, null);
                    return ok(id);
                }
                return err(id, -1);
            case 770:
                if (capture == BUSY) {
                    return ok(id);
                } else if (capture != TIMELAPSE) {
                    return err(id, -1);
                }
                capture = IDLE;
                path = "Video_Timelapse".equals(find("S1", "Timelapse_Mode").value) ? add("VID", "MP4", folder())
                        : add("PIC", "JPG", folder());
                note("continue_precise_complete", path, null, null);
                return ok(id);
            case 1024:
                return ok(id, "options", new JSONArray(Arrays.asList(FLOWS)), "current", flow,
                        "param", new JSONArray().put(obj("Driving Mode", driving() ? "Yes" : "No")));
            case 1025:
                return status(id);
            case 1026:
                return ok(id, "flow", flow, "preview", "Playback".equals(flow) || "Setup".equals(flow) ? "hide"
                        : capture == BUSY ? "nosupport" : "normal");
            case 1040:
                if (capture != IDLE || !Arrays.asList("Video", "Single", "Burst", "Timelapse", "Live", "Playback", "Setup").contains(param)) {
                    return err(id, -1);
                }
                flow = param;
                return ok(id, "flow", flow);
            case 1075:
                return ok(id, "status", capture == RECORDING ? "success" : "fail");
            case 1078:
                if (!driving() || emergency) {
                    return err(id, -1);
                } else if ((e = sdError()) != 0) {
                    return err(id, e);
                }
                startEmergency();
                return ok(id);
            case 1088:
                if ((e = ready()) != 0) {
                    return err(id, e);
                }
                String shutter = find("Single Settings", "Shutter").value;
                if ("Auto".equals(shutter)) {
                    return ok(id, "param", add("PIC", "JPG", folder()), "Photo Ability", photoAbility(), "async", "no");
                }
                capture = BUSY;
                note(null, null, "Notify_Single_Start", "night");
                later(leadingNumber(shutter) * 1000L, new Runnable() {
                    public void run() {
                        if (capture == BUSY) {
                            capture = IDLE;
                            note(null, null, "Notify_Single_Complete", add("PIC", "JPG", folder()), "Photo Ability", photoAbility());
                        }
                    }
                });
                return ok(id, "async", "yes");
            case 1104:
                if ((e = ready()) != 0) {
                    return err(id, e);
                }
                burst(leadingNumber(find("Burst Settings", "Burst Rate").value));
                return ok(id);
            case 1120:
                if ((e = ready()) != 0) {
                    return err(id, e);
                }
                startCapture(TIMELAPSE);
                note(null, null, "Notify_Timelapse_Start", find("Timelapse Settings", "Timelapse Mode").value);
                return ok(id);
            case 1121:
                if (capture != TIMELAPSE) {
                    return err(id, -1);
                }
                capture = IDLE;
                boolean video = "Video".equals(find("Timelapse Settings", "Timelapse Mode").value);
                return ok(id, "param", video ? add("VID", "MP4", folder()) : add("PIC", "JPG", folder()),
                        "Video Ability", videoAbility(), "Photo Ability", photoAbility());
            case 1281:
                File f = file(param);
                if (f == null || !f.isFile()) {
                    return err(id, -1);
                }
                if (f.getName().endsWith(".MP4") && !f.getName().endsWith("_THM.MP4")) {
                    String base = f.getName().substring(0, f.getName().length() - 4);
                    new File(f.getParentFile(), base + ".THM").delete();
                    new File(f.getParentFile(), base + "_THM.MP4").delete();
                }
                return f.delete() ? ok(id) : err(id, -1);
            case 1282:
                File dir = file(param);
                File[] files = dir == null ? null : dir.listFiles();
                if (files == null) {
                    return err(id, -1);
                }
                Arrays.sort(files);
                JSONArray listing = new JSONArray();
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                for (File x : files) {
                    listing.put(obj(x.getName(), fmt.format(new Date(x.lastModified())) + ";" + (x.isFile() ? x.length() : 0)));
                }
                return ok(id, "listing", listing);
            case 1536:
                String sd = "full".equals(sdCard) || "normal".equals(sdCard) && freeKb() < 1048576 ? "not enough" : sdCard;
                return ok(id, "param", new JSONArray().put(obj("sd card", sd)).put(obj("battery", battery < 50 ? "low" : "normal")));
            case 1537:
                return ok(id);
            case 1538:
                if (param.startsWith("SSID=")) {
                    String[] parts = param.substring(5).split("\n\rKEY=", 2);
                    // Only these two fields change here. The bound address and the open sockets
                    // stay as they are, while a real camera's hotspot would take the new name and
                    // key.
                    wifiSsid = parts[0];
                    // an empty key keeps the current one, as the app's Wi-Fi page means it
                    wifiKey = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : wifiKey;
                    return ok(id);
                }
                return ok(id, "status", md5Matches(param) ? "success" : "fail");
            case 1539:
                return ok(id, "Camera Type", cameraType, "FW Ver", firmwareVersion, "HW Ver", hardwareVersion);
            case 4096:
                if (!"PowerOff".equals(param)) {
                    return err(id, -1);
                }
                note("Notify_Power_Off", "", "Notify_Power_Off", "");
                later(200, new Runnable() {
                    public void run() {
                        setPoweredOn(false);
                    }
                });
                return ok(id);
            default:
                return err(id, -1);
        }
    }

    private JSONObject status(int id) {
        JSONArray p = new JSONArray();
        String group = flow + " Settings";
        for (Setting g : settings.values()) {
            if (g.group.equals(group) && !g.kind.equals("SwitchCheck")) {
                p.put(obj(g.key, value(g)));
            }
        }
        long elapsed = capture == IDLE ? 0 : (getClock() - captureStart) / 1000;
        p.put(obj("Usb_Pc", "No")).put(obj("Temperature", "Normal"))
                .put(obj("Driving Mode", driving() ? "Yes" : "No"))
                .put(obj("Video Ability", videoAbility())).put(obj("Photo Ability", photoAbility()))
                .put(obj("Recording Time", String.valueOf(elapsed))).put(obj("Shooting Time", String.valueOf(elapsed)));
        if (driving()) {
            p.put(obj("RecordLength", String.valueOf(emergencySeconds))).put(obj("Emergency Record", emergency ? "Yes" : "No"));
        }
        boolean videoLapse = capture == TIMELAPSE && "Video".equals(find("Timelapse Settings", "Timelapse Mode").value);
        String state = capture == IDLE ? "Idle" : capture == RECORDING || videoLapse ? "Recording" : "Capturing";
        return ok(id, "flow", flow, "status", state, "sd card", "no card".equals(sdCard) ? "no" : sdCard,
                "battery", batteryS5(), "param", p);
    }

    private JSONObject set(int id, String scope, String key, String value) {
        JSONObject done = ok(id, "type", key, "param", value);
        if ("Date_Time".equals(key)) {
            return setClock(value) ? done : err(id, -1);
        } else if ("Capture_Mode".equals(key)) {
            int i = Arrays.asList(S1_MODES).indexOf(value);
            if (i < 0 || capture != IDLE) {
                return err(id, -1);
            }
            flow = FLOWS[i];
            return done;
        }
        Setting st = find(scope, key);
        if (st == null || !settable(st) || st.choices.length > 0 && !Arrays.asList(st.choices).contains(value)) {
            return err(id, -1);
        }
        if (st.kind.equals("Value")) {
            return setClock(value) ? done : err(id, -1);
        } else if (st.kind.equals("SwitchCheck")) {
            if (!"Yes".equals(value)) {
                return err(id, -1);
            } else if ("Camera Reset".equals(key)) {
                for (Setting g : settings.values()) {
                    apply(g, g.def);
                }
                resetWifi();
            } else if ("Reset Wi-Fi".equals(key)) {
                resetWifi();
            } else {
                apply(find(st.group, "Protune"), find(st.group, "Protune").def);
            }
            return done;
        }
        apply(st, value);
        return done;
    }

    private void apply(Setting st, String value) {
        boolean wasDriving = driving();
        st.value = value;
        if (wasDriving == driving()) {
            return;
        } else if (driving()) {
            flow = "Video";
            if (capture == IDLE) {
                startCapture(RECORDING);
            }
            note(null, null, "Notify_Switch_Mode", "Driving Enter");
        } else {
            if (capture == RECORDING) {
                add("VID", "MP4", "100DVREC");
                capture = IDLE;
            }
            emergency = false;
            note(null, null, "Notify_Switch_Mode", "Driving EXIT");
        }
    }

    /** 0 when a capture may start, else the refusal: the card's code, or -1 while busy. */
    private int ready() {
        return sdError() != 0 ? sdError() : capture != IDLE ? -1 : 0;
    }

    private int startRecording() {
        int e = ready();
        if (e == 0) {
            startCapture(RECORDING);
        }
        return e;
    }

    private void startCapture(int state) {
        capture = state;
        captureStart = getClock();
    }

    private void burst(final int count) {
        capture = BUSY;
        note("burst_start", "", "Notify_Burst_Start", "");
        later(500, new Runnable() {
            public void run() {
                if (capture != BUSY) {
                    return;
                }
                File dir = new File(mediaDir, folder());
                int group = 0;
                while (new File(dir, String.format(Locale.US, "E%03d0001.JPG", ++group)).exists()) {
                    // next free group
                }
                String first = null;
                for (int i = 1; i <= Math.max(1, count); i++) {
                    String p = add(String.format(Locale.US, "E%03d%04d", group, i), "JPG", folder());
                    first = first == null ? p : first;
                }
                capture = IDLE;
                note("burst_complete", first, "Notify_Burst_Complete", first, "Photo Ability", photoAbility());
            }
        });
    }

    private void startEmergency() {
        emergency = true;
        note(null, null, "Notify_Video_Start", new JSONArray().put(obj("Emergency Record", "Yes")));
        later(emergencySeconds * 1000L, new Runnable() {
            public void run() {
                if (emergency) {
                    emergency = false;
                    note(null, null, "Notify_Video_Complete", add("VID", "MP4", "100EMREC"), "Video Ability", videoAbility());
                }
            }
        });
    }

    private void closeSessions() {
        for (Session s : sessions) {
            s.close();
        }
    }

    // ---- notifications: queued while a command is handled, sent after its reply ----

    private void note(String s1Type, Object s1Param, String s5Type, Object s5Param, Object... extra) {
        pending.add(new Object[] {s1Type, s1Param, s5Type, s5Param, extra});
    }

    private void flush() {
        for (Object[] n : pending) {
            for (Session s : sessions) {
                if (n[0] != null && s.s5 != Boolean.TRUE) {
                    s.send(obj("msg_id", 7, "type", n[0], "param", n[1]));
                }
                if (n[2] != null && s.s5 != Boolean.FALSE) {
                    JSONObject o = obj("msg_id", 7, "type", n[2], "param", n[3]);
                    Object[] extra = (Object[]) n[4];
                    for (int i = 0; i + 1 < extra.length; i += 2) {
                        put(o, (String) extra[i], extra[i + 1]);
                    }
                    s.send(o);
                }
            }
        }
        pending.clear();
    }

    private void later(long ms, final Runnable r) {
        timer.schedule(new Runnable() {
            public void run() {
                synchronized (StandInCamera.this) {
                    r.run();
                    flush();
                }
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    // ---- state helpers ----

    private Setting find(String group, String key) {
        Setting st = group == null ? null : settings.get(group + "/" + key);
        st = st != null ? st : settings.get(flow + " Settings/" + key);
        for (Setting g : settings.values()) {
            st = st != null ? st : g.key.equals(key) ? g : null;
        }
        return st;
    }

    private boolean settable(Setting st) {
        return !st.kind.equals("Info") && (capture == IDLE || st.key.equals("Driving Mode"));
    }

    private String value(Setting st) {
        return st.key.equals("Firmware Version") ? firmwareVersion
                : st.kind.equals("Value") ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(getClock())) : st.value;
    }

    private String s1Value(String key) {
        if ("Capture_Mode".equals(key)) {
            int i = Arrays.asList(FLOWS).indexOf(flow);
            return S1_MODES[Math.max(0, i)];
        } else if ("App_Status".equals(key)) {
            return capture == RECORDING ? "record" : capture == TIMELAPSE ? "precise_cont" : capture == BUSY ? "burst" : viewfinder ? "vf" : "idle";
        }
        return "Sd_Card_Status".equals(key) ? sdCard : firmwareVersion;
    }

    private boolean driving() {
        return "On".equals(settings.get("General Settings/Driving Mode").value);
    }

    private String batteryS5() {
        return new String[] {"0%", "25%", "50%", "75%", "100%"}[Math.min(4, Math.max(0, (battery + 12) / 25))];
    }

    private boolean setClock(String value) {
        try {
            clockOffset = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value).getTime() - System.currentTimeMillis();
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private void resetWifi() {
        wifiSsid = "STANDIN-CAM";
        wifiKey = "1234567890";
    }

    private int sdError() {
        int i = Arrays.asList("full", "error", "no card").indexOf(sdCard);
        return i < 0 ? 0 : -101 - i;
    }

    private String videoAbility() {
        return String.valueOf(freeKb() / 3750);
    }

    private String photoAbility() {
        return String.valueOf(freeKb() / 4096);
    }

    private long totalKb() {
        return "no card".equals(sdCard) ? 0 : TOTAL_KB;
    }

    private long freeKb() {
        return "normal".equals(sdCard) ? Math.max(0, TOTAL_KB - size(mediaDir) / 1024) : 0;
    }

    private static long size(File f) {
        long n = f.isFile() ? f.length() : 0;
        File[] fs = f.listFiles();
        for (File x : fs == null ? new File[0] : fs) {
            n += size(x);
        }
        return n;
    }

    private long count(String ext) {
        long n = 0;
        File[] dirs = mediaDir.listFiles();
        for (File d : dirs == null ? new File[0] : dirs) {
            File[] fs = d.listFiles();
            for (File f : fs == null ? new File[0] : fs) {
                n += f.getName().endsWith(ext) && !f.getName().endsWith("_THM.MP4") ? 1 : 0;
            }
        }
        return n;
    }

    private static int leadingNumber(String s) {
        String digits = s.replaceAll("^\\D*(\\d+).*$", "$1");
        return digits.matches("\\d+") ? Integer.parseInt(digits) : 1;
    }

    private boolean md5Matches(String md5) {
        File f = lastUpload;
        try {
            return f != null && f.isFile() && FirmwareServer.md5(f).equalsIgnoreCase(md5.trim());
        } catch (IOException e) {
            return false;
        }
    }

    // ---- the media folder ----

    /** The file a camera or HTTP path names ("/tmp/fuse_d/DCIM/100OBLATIX/X.JPG", "/DCIM/...", backslashes too). */
    File file(String path) {
        String p = path.replace('\\', '/');
        int i = p.indexOf("/DCIM");
        return i < 0 || p.contains("..") ? null : new File(mediaDir, p.substring(i + 5));
    }

    /** Where new captures go: the car recorder's loop folder, or the newest NNNOBLATIX folder. */
    private String folder() {
        if (driving()) {
            return "100DVREC";
        }
        String name = "100OBLATIX";
        File[] fs = mediaDir.listFiles();
        for (File f : fs == null ? new File[0] : fs) {
            name = f.getName().matches("\\d{3}OBLATIX") && f.getName().compareTo(name) > 0 ? f.getName() : name;
        }
        return name;
    }

    /** Adds a capture, copying the newest file of its kind (with a video's .THM and _THM.MP4). */
    private String add(String prefix, String ext, String folder) {
        File dir = new File(mediaDir, folder);
        dir.mkdirs();
        File f = new File(dir, prefix + "." + ext);
        while (prefix.length() == 3 && (f.exists() || f.getName().length() < 12)) {
            f = new File(dir, String.format(Locale.US, "%s%05d.%s", prefix, ++counter, ext));
        }
        File template = newest(mediaDir, "." + ext, null);
        try {
            if (template != null) {
                Files.copy(template.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                String base = template.getPath().substring(0, template.getPath().length() - 4);
                String to = f.getPath().substring(0, f.getPath().length() - 4);
                for (String sib : "MP4".equals(ext) ? new String[] {".THM", "_THM.MP4"} : new String[0]) {
                    if (new File(base + sib).isFile()) {
                        Files.copy(new File(base + sib).toPath(), new File(to + sib).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        new File(to + sib).setLastModified(getClock());
                    }
                }
            } else if ("JPG".equals(ext)) {
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(160, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
                javax.imageio.ImageIO.write(img, "jpg", f);
            } else {
                Files.write(f.toPath(), new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'});
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        f.setLastModified(getClock());
        return CARD + "/" + folder + "/" + f.getName();
    }

    /** The newest file under dir (two levels) ending with ext, leaving out _THM.MP4. */
    static File newest(File dir, String ext, File best) {
        File[] fs = dir.listFiles();
        for (File f : fs == null ? new File[0] : fs) {
            if (f.isDirectory()) {
                best = newest(f, ext, best);
            } else if (f.getName().endsWith(ext) && !f.getName().endsWith("_THM.MP4") && f.length() > 8
                    && (best == null || f.lastModified() > best.lastModified())) {
                best = f;
            }
        }
        return best;
    }

    private static void delete(File f) {
        File[] fs = f.listFiles();
        for (File x : fs == null ? new File[0] : fs) {
            delete(x);
        }
        f.delete();
    }

    // ---- JSON and threads ----

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject ok(int id, Object... kv) {
        JSONObject o = obj(kv);
        put(o, "rval", 0);
        put(o, "msg_id", id);
        return o;
    }

    private static JSONObject err(int id, int rval) {
        return obj("rval", rval, "msg_id", id);
    }

    static java.util.concurrent.ThreadFactory daemon(final String name) {
        return new java.util.concurrent.ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    static Thread thread(String name, Runnable r) {
        Thread t = daemon(name).newThread(r);
        t.start();
        return t;
    }
}
