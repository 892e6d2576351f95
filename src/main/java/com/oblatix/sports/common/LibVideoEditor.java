/*
 * Wraps jcodec to work on MP4 files through integer handles kept in a static map. openInputFile
 * parses a local or HTTP file and returns a handle, and the getters read its video track's
 * metadata. getVideoSubtitle and getBitmapAt read a text sample or a decoded frame, and
 * clipVideoEx copies a time range into a new file without re-encoding. Calls on one handle lock
 * its Input, because they share the demuxer's read state. Handles and clip task ids come from one
 * counter, and a cancel goes through a shared set of task ids that the copy loop polls.
 */
package com.oblatix.sports.common;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.Codec;
import org.jcodec.common.Demuxer;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.JCodecUtil;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's video editor on jcodec: opens an MP4 (a path, file:// or http:// URL) under an int
 * handle (0 = failed), reads its video size, duration, frame rate and subtitle text, draws a frame
 * into a Bitmap, and cuts a time range into a new MP4 without re-encoding, optionally with a music
 * track in place of the original sound.
 */
public class LibVideoEditor {

    /**
     * Called on the clipping thread. onStart gets the id to cancel by, onProgress gets the video's
     * percent done, and onEnd runs once whatever the outcome.
     */
    public interface OnClipProgressListener {
        void onStart(int taskId);

        void onProgress(int progress);

        void onEnd();
    }

    /**
     * One open file. The demuxer reads channel, while frame grabbing gets its own channel, opened
     * on first use, so it never moves the demuxer's read position.
     */
    private static class Input {
        String path;
        SeekableByteChannel channel, grabChannel;
        MP4Demuxer demuxer;
        FrameGrab grab;
    }

    /**
     * Starts at 0 and is incremented before use, so no handle or task id is ever 0.
     * openInputFile's failure return relies on this.
     */
    private static final AtomicInteger lastId = new AtomicInteger();
    private static final Map<Integer, Input> inputs = new ConcurrentHashMap<Integer, Input>();
    /**
     * Task ids that a caller asked to cancel. clipVideoEx removes its id when it ends.
     */
    private static final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();

    public static int openInputFile(String path, int flags) {
        Input in = new Input();
        try {
            in.path = path.startsWith("file://") ? path.substring(7) : path;
            in.channel = channel(in.path);
            in.demuxer = MP4Demuxer.createRawMP4Demuxer(in.channel);
            // A file with no video track fails like an unreadable one.
            if (in.demuxer.getVideoTrack() == null) {
                throw new IOException("no video track: " + path);
            }
        } catch (Exception e) {
            // The channel is closed on every failure, so a rejected file leaves nothing open, and
            // the caller gets 0.
            NIOUtils.closeQuietly(in.channel);
            return 0;
        }
        int handle = lastId.incrementAndGet();
        inputs.put(handle, in);
        return handle;
    }

    public static void closeInputFile(int handle) {
        Input in = inputs.remove(handle);
        if (in != null) {
            NIOUtils.closeQuietly(in.channel);
            NIOUtils.closeQuietly(in.grabChannel);
        }
    }

    private static DemuxerTrackMeta videoMeta(int handle) {
        // The handle must be open. An unknown one gives a null entry and a NullPointerException.
        return inputs.get(handle).demuxer.getVideoTrack().getMeta();
    }

    /** Seconds, rounded. */
    public static int getVideoDuration(int handle) {
        // The track's total duration in seconds, rounded: 12.6 s gives 13.
        return (int) Math.round(videoMeta(handle).getTotalDuration());
    }

    public static int getVideoWidth(int handle) {
        return videoMeta(handle).getVideoCodecMeta().getSize().getWidth();
    }

    public static int getVideoHeight(int handle) {
        return videoMeta(handle).getVideoCodecMeta().getSize().getHeight();
    }

    public static int getVideoFrameRate(int handle) {
        DemuxerTrackMeta meta = videoMeta(handle);
        // Average rate from frame count over duration: 750 frames in 25.02 s gives 29.98, rounded
        // to 30.
        return (int) Math.round(meta.getTotalFrames() / meta.getTotalDuration());
    }

    /** The text of the file's text track (the camera's GPS line) at the given time, or null. */
    public static String getVideoSubtitle(int handle, int ms) {
        Input in = inputs.get(handle);
        try {
            // Locked because seeking the text track changes demuxer state that other calls on this
            // handle use. An unknown handle throws inside the try and yields null.
            synchronized (in) {
                for (AbstractMP4DemuxerTrack t : in.demuxer.getTracks()) {
                    // Milliseconds become track units: 1500 ms at timescale 90000 is 135000. Only
                    // the first text track that can seek there is used.
                    if (t.getType() == MP4TrackType.TEXT && t.seekPts(ms * t.getTimescale() / 1000)) {
                        Packet p = t.nextFrame();
                        if (p == null) {
                            return null;
                        }
                        ByteBuffer data = p.getData();
                        // A text sample starts with a big-endian 16-bit length, masked to stay
                        // unsigned, followed by that many UTF-8 bytes.
                        int len = data.getShort() & 0xffff;
                        return new String(NIOUtils.toArray(NIOUtils.read(data, len)), "UTF-8");
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug("LibVideoEditor", "subtitle: " + e);
        }
        return null;
    }

    /** Draws the frame at ms, scaled, into the bitmap; 0 on success, -1 on failure. */
    public static int getBitmapAt(int handle, long ms, Bitmap bitmap) {
        Input in = inputs.get(handle);
        try {
            Picture pic;
            synchronized (in) {
                if (in.grab == null) {
                    // The grabber is built once per handle, on its own channel, and kept for later
                    // frames.
                    in.grab = FrameGrab.createFrameGrab(in.grabChannel = channel(in.path));
                }
                // Decodes precisely to the requested time, with ms converted to seconds.
                pic = in.grab.seekToSecondPrecise(ms / 1000.0).getNativeFrame();
            }
            // Colour conversion and scaling work on the decoded picture outside the lock.
            Picture rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, rgb);
            byte[] d = rgb.getPlaneData(0);
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Nearest-neighbour scaling over the cropped picture, rows strided by the full
                    // width, 3 bytes per pixel. A 160x90 bitmap from a 1920x1080 picture maps x
                    // 80, y 45 to source column 960, row 540.
                    int i = 3 * (y * pic.getCroppedHeight() / h * pic.getWidth()
                            + x * pic.getCroppedWidth() / w);
                    // jcodec stores samples as value minus 128, so 128 is added back to each of R,
                    // G and B before packing them with full alpha.
                    pixels[y * w + x] = 0xff000000 | (d[i] + 128) << 16 | (d[i + 1] + 128) << 8
                            | (d[i + 2] + 128);
                }
            }
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return 0;
        } catch (Exception e) {
            Logger.debug("LibVideoEditor", "frame at " + ms + ": " + e);
            return -1;
        }
    }

    public static int clipVideo(int handle, int startSec, int durationSec, String audioPath,
            String outPath) {
        return clipVideoEx(handle, startSec, durationSec, audioPath, outPath, null);
    }

    /**
     * Writes seconds [start, start + duration) to outPath, from the key frame at or before start;
     * the music file, if given, replaces the original sound. Returns 0 on success; on failure (a
     * range holding no video frame is one) or cancel the output is deleted and -1 returned.
     */
    public static int clipVideoEx(int handle, int startSec, int durationSec, String audioPath,
            String outPath, OnClipProgressListener listener) {
        Input in = inputs.get(handle);
        // Taken from the handle counter and passed to onStart before any work, so the caller can
        // cancel right away.
        int task = lastId.incrementAndGet();
        if (listener != null) {
            listener.onStart(task);
        }
        SeekableByteChannel out = null;
        Demuxer music = null;
        try {
            // The whole clip holds the input's lock, so other calls on this handle wait until it
            // is done.
            synchronized (in) {
                // A missing output folder is created. An outPath without a parent folder fails
                // with -1.
                new File(outPath).getParentFile().mkdirs();
                out = NIOUtils.writableChannel(new File(outPath));
                MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
                AbstractMP4DemuxerTrack video = (AbstractMP4DemuxerTrack) in.demuxer.getVideoTrack();
                double end = startSec + durationSec;
                // The video goes first because its start moves back to a key frame, and every
                // other track is cut from that same time. For example, startSec 10, durationSec 5
                // and a key frame at 8.0 give start 8.0 and end 15, an output 7 seconds long
                // starting at 0.
                double start = copyTrack(muxer, video, startSec, end, -1, task, listener);
                if (start < 0) {
                    throw new IOException("no video frame in the range");
                }
                for (AbstractMP4DemuxerTrack t : in.demuxer.getTracks()) {
                    // The original sound is kept only when no music file is given. It is cut from
                    // start and shifted by it, so it stays in step with the video.
                    if (t.getType() == MP4TrackType.SOUND && audioPath == null) {
                        copyTrack(muxer, t, start, end, start, task, null);
                    }
                }
                if (audioPath != null) {
                    File f = new File(audioPath);
                    music = JCodecUtil.createDemuxer(JCodecUtil.detectFormat(f), f);
                    // Only the first audio track of the music file is used. A track with no codec
                    // is taken as PCM.
                    DemuxerTrack track = music.getAudioTracks().get(0);
                    DemuxerTrackMeta meta = track.getMeta();
                    MuxerTrack mt = muxer.addAudioTrack(meta.getCodec() == null ? Codec.PCM
                            : meta.getCodec(), meta.getAudioCodecMeta());
                    Packet p;
                    // Music runs from its own beginning for the clip's length, end - start, which
                    // is 7 seconds in the example above. A shorter file just ends early.
                    while ((p = track.nextFrame()) != null && p.getPtsD() < end - start) {
                        mt.addFrame(p);
                    }
                }
                // Reached only after every track was added. finish completes the MP4 by writing
                // its header.
                muxer.finish();
            }
            return 0;
        } catch (Exception e) {
            Logger.debug("LibVideoEditor", "clip failed: " + e);
            // A failure or cancel leaves no partial output behind.
            new File(outPath).delete();
            return -1;
        } finally {
            NIOUtils.closeQuietly(out);
            if (music != null) {
                NIOUtils.closeQuietly(music);
            }
            // Runs whatever the outcome: the channels close, the cancel mark is dropped, and onEnd
            // is called.
            cancelled.remove(task);
            if (listener != null) {
                listener.onEnd();
            }
        }
    }

    public static void cancelClipVideoEx(int taskId) {
        // Only marks the id. A running clip notices it at its next copied sample and returns -1.
        cancelled.add(taskId);
    }

    /**
     * Copies the samples of one track from `from` to `end` seconds, their times moved back by
     * `shift` seconds; shift -1 (the video) starts at the key frame at or before `from` and moves
     * times back to it. Returns the time the copy starts at.
     */
    private static double copyTrack(MP4Muxer muxer, AbstractMP4DemuxerTrack t, double from,
            double end, double shift, int task, OnClipProgressListener listener) throws IOException {
        // The new track copies the source's sample entries, so samples are stored as they are,
        // without re-encoding.
        MP4MuxerTrack out = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), t.getType()));
        for (SampleEntry entry : t.getSampleEntries()) {
            out.addSampleEntry(entry);
        }
        long scale = t.getTimescale();
        // Positions at `from`, converted into the track's own time units.
        t.seekPts((long) (from * scale));
        int[] keyFrames = t.getMeta().getSeekFrames();
        // For video only, the loop keeps the last listed key frame that is not after the current
        // frame, or 0 if none is, so the output starts decodable. Without a key frame table,
        // copying starts at the seek position.
        if (shift < 0 && keyFrames != null) {
            int key = 0;
            for (int frame : keyFrames) {
                key = frame <= t.getCurFrame() ? frame : key;
            }
            t.gotoFrame(key);
        }
        Packet p;
        int progress = -1;
        // Stops at the first sample at or after `end`, compared in the source's time units before
        // any shift.
        while ((p = t.nextFrame()) != null && p.getPts() < end * scale) {
            // Polled per sample, so a cancel takes effect within one sample.
            if (cancelled.contains(task)) {
                throw new IOException("cancelled");
            }
            if (shift < 0) {
                // The first copied video sample fixes the shift. If no sample falls in the range,
                // it stays -1, which clipVideoEx reads as a failure.
                shift = p.getPtsD();
            }
            p.setPts(p.getPts() - (long) (shift * scale));
            out.addFrame(p);
            // Percent of the range done: with shift 8 and end 15, a sample now 3.5 s in gives 50.
            // It is reported only when the value changes.
            int now = (int) ((p.getPtsD() * 100) / (end - shift));
            if (listener != null && now != progress) {
                listener.onProgress(progress = now);
            }
        }
        return shift;
    }

    private static SeekableByteChannel channel(String path) throws IOException {
        // Any path starting with http, https included, is read over HTTP, and everything else as a
        // local file.
        return path.startsWith("http") ? new HttpChannel(path) : NIOUtils.readableChannel(new File(path));
    }

    /** A read-only channel over an HTTP file (a camera file), seeking with Range requests. */
    private static class HttpChannel implements SeekableByteChannel {
        private final URL url;
        /**
         * position is where the next read should start and streamPosition is where the open stream
         * stands. size is the length reported by the first request, made at offset 0.
         */
        private long position, streamPosition, size;
        private InputStream stream;

        HttpChannel(String url) throws IOException {
            this.url = new URL(url);
            size = open();
        }

        /** Opens the stream at the position; gives the length of what it serves. */
        private long open() throws IOException {
            // Any previous stream is closed first, and each open is a fresh request starting at
            // position.
            close();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Range", "bytes=" + position + "-");
            stream = conn.getInputStream();
            streamPosition = position;
            return conn.getContentLengthLong();
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            // Reading at or past the known length ends the stream without a request.
            if (position >= size) {
                return -1;
            }
            // A seek only moves position. The stream is reopened only when it no longer matches,
            // so sequential reads share one request.
            if (stream == null || streamPosition != position) {
                open();
            }
            // Reads at most what dst has room for. A short read just returns fewer bytes.
            byte[] buf = new byte[dst.remaining()];
            int n = stream.read(buf);
            if (n > 0) {
                dst.put(buf, 0, n);
                position += n;
                streamPosition += n;
            }
            return n;
        }

        @Override
        public long position() {
            return position;
        }

        @Override
        public SeekableByteChannel setPosition(long newPosition) {
            position = newPosition;
            return this;
        }

        @Override
        public long size() {
            return size;
        }

        @Override
        public SeekableByteChannel truncate(long newSize) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int write(ByteBuffer src) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void close() throws IOException {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        }
    }
}
