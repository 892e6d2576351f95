/*
 * Helpers the tests call in a fixed order: joinWifi sets the phone's address before any screen is
 * built, startCamera sets camera.host and starts a StandInCamera before the app connects,
 * stopCamera undoes both, and waitUntil and idle turn the Robolectric main looper the app's
 * callbacks run on. video, music and photo write small media files with jcodec and Android's
 * Bitmap, and insert records them in Store, an in-memory SQLite table answering the MediaStore
 * URIs the app queries. The camera.host property and DomorApplication's deviceClient and
 * currentActivity are the state shared between these helpers and the app.
 */
package com.oblatix.sports.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.international.R;
import com.oblatix.sports.standin.StandInCamera;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.Header;
import org.jcodec.containers.mp4.boxes.MediaInfoBox;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** For the tests: small MP4s made with jcodec, a MediaStore stand-in, the phone's Wi-Fi, waiting. */
public class TestMedia {

    /**
     * A 64x48 H.264 MP4 (a key frame every 25 frames, frame i grey level 2i); with text, a text
     * track as the camera writes its GPS line, "lon lat 0" each second (lon = 114 + second / 100).
     */
    public static File video(File file, int seconds, int fps, boolean text) throws IOException {
        // The encoder writes to a side file first; its tracks are then copied into file so a text
        // track can be added beside them, and the side file is deleted at the end.
        File plain = new File(file.getPath() + ".tmp");
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(plain, fps);
        for (int i = 0; i < seconds * fps; i++) {
            Picture picture = Picture.create(64, 48, ColorSpace.RGB);
            // Plane 0 gets i * 2 - 128 as a signed byte, jcodec's offset form of level 2i: frame
            // 50 stores -28, level 100; from frame 128 the cast wraps, so frame 130 gives 132,
            // byte -124, level 4.
            Arrays.fill(picture.getPlaneData(0), (byte) (i * 2 - 128));
            encoder.encodeNativeFrame(picture);
        }
        // finish completes the side file so the demuxer below can read it back.
        encoder.finish();
        MP4Demuxer demuxer = MP4Demuxer.createRawMP4Demuxer(NIOUtils.readableChannel(plain));
        SeekableByteChannel out = NIOUtils.writableChannel(file);
        MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
        // Each track keeps its type, sample entries and packets in order, so timing and key frames
        // stay as the encoder made them.
        for (AbstractMP4DemuxerTrack track : demuxer.getTracks()) {
            MP4MuxerTrack copy = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), track.getType()));
            for (SampleEntry entry : track.getSampleEntries()) {
                copy.addSampleEntry(entry);
            }
            for (Packet p; (p = track.nextFrame()) != null; ) {
                copy.addFrame(p);
            }
        }
        if (text) {
            // The empty mediaHeader override writes no media header box for the text track.
            MP4MuxerTrack gps = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.TEXT) {
                @Override
                protected void mediaHeader(MediaInfoBox minf, MP4TrackType type) {
                }
            });
            // tx3g is the MP4 timed-text sample format; data reference index 1 points at the
            // track's one data reference.
            SampleEntry entry = new SampleEntry(Header.createHeader("tx3g", 0));
            entry.setDrefInd((short) 1);
            gps.addSampleEntry(entry);
            for (int i = 0; i < seconds; i++) {
                // Each sample is a 2-byte big-endian length followed by the UTF-8 line: second 2
                // gives "114.02 22.50 0", 14 bytes, 16 with the length.
                byte[] line = String.format("%.2f 22.50 0", 114 + i / 100.0).getBytes("UTF-8");
                ByteBuffer data = ByteBuffer.allocate(line.length + 2);
                data.putShort((short) line.length).put(line).flip();
                // Sample i starts at i * 1000 and lasts 1000 on a 1000-per-second timescale, one
                // key sample per second.
                gps.addFrame(MP4Packet.createMP4Packet(data, i * 1000, 1000, 1000, i, Packet.FrameType.KEY,
                        null, 0, i * 1000, 0));
            }
        }
        // The muxer writes its index for every track before the channel closes; the side file is
        // removed only after that.
        muxer.finish();
        out.close();
        plain.delete();
        return file;
    }

    /** An MP4 holding seconds of silent 8 kHz mono PCM, as a music track. */
    public static File music(File file, int seconds) throws IOException {
        SeekableByteChannel out = NIOUtils.writableChannel(file);
        MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
        // 8000 Hz, 16-bit, mono, signed, little-endian: one second is 8000 samples of 2 bytes,
        // hence the zeroed 16000-byte buffer per packet.
        MuxerTrack track = muxer.addPCMAudioTrack(new AudioFormat(8000, 16, 1, true, false));
        for (int i = 0; i < seconds; i++) {
            // pts i * 8000 on an 8000 timescale puts packet i at second i.
            track.addFrame(Packet.createPacket(ByteBuffer.allocate(16000), i * 8000, 8000, 8000, i,
                    Packet.FrameType.KEY, null));
        }
        muxer.finish();
        out.close();
        return file;
    }

    /** A 64x48 JPEG. */
    public static File photo(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Adds a MediaStore row for the file; gives its id. */
    public static long insert(Uri table, File file, long dateTaken, long durationMs) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_size", file.length());
        values.put("datetaken", dateTaken);
        values.put("duration", durationMs);
        // is_music is 1 on every row, whatever table it goes into.
        values.put("is_music", 1);
        // parseId reads the new row id back from the URI Store.insert returns.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(table, values));
    }

    /** Runs the main looper for a frame's time. */
    public static void idle() {
        // 16 ms is one frame at 60 Hz; tasks due later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A finger moved across the view, at y 10, from x from to x to. */
    public static void drag(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp and y 10 and go straight to the view's
        // dispatchTouchEvent, so no parent sees them.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 10, 0));
    }

    /**
     * Runs the main looper (a frame's time a round) and draws the shown screen as a display would
     * (Robolectric draws no frames; the mode strip's scrolling ends only when drawn) until the
     * check gives true or another non-null value, for up to 20 s; gives that value.
     */
    public static <T> T waitUntil(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        T value;
        // Null and Boolean.FALSE both mean not yet; any other value ends the wait, so a Boolean
        // check ends on true and an object check on non-null.
        while ((value = check.call()) == null || Boolean.FALSE.equals(value)) {
            // The clock is checked only after a failed check, so a check that passes at once never
            // times out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
            // The shown activity is read every round because it can change while waiting, as when
            // a new screen opens.
            Activity shown = DomorApplication.getInstance().currentActivity;
            View window = shown == null ? null : shown.getWindow().getDecorView();
            // A decor view not yet laid out has width 0, and a zero-size bitmap cannot be made, so
            // drawing waits until then.
            if (window != null && window.getWidth() > 0) {
                window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
        return value;
    }

    /** The screen's player surface is created, as the window does on a phone. */
    public static void createSurface(Activity screen) {
        SurfaceView surface = (SurfaceView) screen.findViewById(R.id.player_surface);
        // Every callback registered on the fake holder is told, so all listeners the activity
        // added during setup see the surface.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
    }

    /** The phone on a Wi-Fi network at phoneIp. */
    public static void joinWifi(String phoneIp) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The address goes on the WifiInfo that WifiManager returns; ConnectCameraTest shows the
        // connect path follows it.
        shadowOf(info).setInetAddress(InetAddress.getByName(phoneIp));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting both the Wi-Fi entry and the active network makes lookups by type and of the
        // active network agree.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** A stand-in camera on host, serving media, with the app pointed at host (camera.host). */
    public static StandInCamera startCamera(File media, String host) throws IOException {
        // The property is set before the camera starts and before the app connects, so the app
        // reads the new host on its next connect.
        System.setProperty("camera.host", host);
        StandInCamera camera = new StandInCamera(media, host);
        camera.start();
        return camera;
    }

    /** Drops the app's link, stops the camera and points the app back at the tests' 127.0.0.1. */
    public static void stopCamera(StandInCamera camera) {
        // deviceClient is null when no test connected, so it is disconnected only when present,
        // and before the camera stops.
        if (DomorApplication.getInstance().deviceClient != null) {
            DomorApplication.getInstance().deviceClient.disconnect();
        }
        camera.stop();
        System.setProperty("camera.host", "127.0.0.1");
    }

    /** Connects the app to the camera (a command listener starts its client) and waits for the link. */
    public static void connectCamera() throws Exception {
        // Every callback returns false and records nothing; the wait below watches DeviceUtils
        // instead of events.
        DomorApplication.getInstance().setCommandListener(new CommandListener() {
            public boolean onStatusChange(int status) {
                return false;
            }

            public boolean onNotify(JSONObject notify) {
                return false;
            }

            public boolean onResponse(JSONObject reply, int msgId, int rval) {
                return false;
            }
        });
        waitUntil(() -> DeviceUtils.isStatusNormal());
    }

    /**
     * MediaStore in one table: content://media/external/{images,audio,video}/media[/id] and
     * external/file[/id]. Register with Robolectric.setupContentProvider(TestMedia.Store.class,
     * "media").
     */
    public static class Store extends ContentProvider {
        /**
         * Made in onCreate with no file behind it, so rows last only as long as this provider
         * instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table files (_id integer primary key, _data text, _display_name text,"
                    + " title text, media_type int, _size int, datetaken int, date_added int,"
                    + " date_modified int, duration int, is_music int, latitude real, longitude real)");
            return true;
        }

        /**
         * Path segment 1 names the table: images 1, audio 2, video 3, and external/file gives
         * null, so no media_type filter is added.
         */
        private static String type(Uri uri) {
            String kind = uri.getPathSegments().get(1);
            return kind.equals("images") ? "1" : kind.equals("audio") ? "2" : kind.equals("video") ? "3" : null;
        }

        private String where(Uri uri, String selection, List<String> args) {
            // Starts from the always-true 1 so every clause can be added with " and ".
            StringBuilder w = new StringBuilder("1");
            if (type(uri) != null) {
                w.append(" and media_type=?");
                args.add(type(uri));
            }
            // A numeric last segment is taken as the row id, so .../video/media/5 adds _id=? with
            // 5.
            if (uri.getLastPathSegment().matches("\\d+")) {
                w.append(" and _id=?");
                args.add(uri.getLastPathSegment());
            }
            // The caller's selection is wrapped in parentheses so an "or" inside it cannot escape
            // the type and id filters.
            return selection == null ? w.toString() : w + " and (" + selection + ")";
        }

        /**
         * The URI's arguments come first, matching the order of their ? marks ahead of the
         * caller's selection.
         */
        private static String[] join(List<String> args, String[] more) {
            if (more != null) {
                args.addAll(Arrays.asList(more));
            }
            return args.toArray(new String[0]);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> args = new ArrayList<String>();
            String w = where(uri, selection, args);
            return db.query("files", projection, w, join(args, selectionArgs), null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // media_type is always taken from the URI, replacing any value given; an insert
            // through the files URI stores null.
            values.put("media_type", type(uri));
            // _display_name defaults to the file name of _data, so _data must then be present or
            // new File(null) throws.
            if (!values.containsKey("_display_name")) {
                values.put("_display_name", new File(values.getAsString("_data")).getName());
            }
            // The returned URI is the insert URI plus the new id, which SQLiteDatabase.insert
            // gives as -1 when the insert fails.
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            List<String> args = new ArrayList<String>();
            String w = where(uri, selection, args);
            return db.delete("files", w, join(args, selectionArgs));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            List<String> args = new ArrayList<String>();
            String w = where(uri, selection, args);
            // Unlike insert, update forces no media_type; it changes only the columns values
            // carries.
            return db.update("files", values, w, join(args, selectionArgs));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Waits for the requests still queued for the camera: a DeviceRequestTask left waiting for a
     * main looper that no longer runs would hold up the next test's requests.
     */
    public static void drain() throws Exception {
        // A one-element array lets the Runnable set a flag the lambda below reads.
        final boolean[] done = new boolean[1];
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this one runs only
        // after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        // waitUntil also turns the main looper, which the queued tasks may need in order to
        // finish.
        waitUntil(() -> done[0]);
    }
}
