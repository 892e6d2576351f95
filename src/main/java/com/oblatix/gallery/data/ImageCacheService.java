/*
 * Stores thumbnail bytes as files in an app cache folder, one file per key and type. Each file
 * starts with the source item's time and size, so a later read can tell whether the entry is
 * stale. Both methods lock the instance, so through one service a read never overlaps a write.
 */
package com.oblatix.gallery.data;

import android.content.Context;

import com.oblatix.gallery.util.CacheManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Thumbnail cache on disk (cache folder "camera_imgcache"): one file per key and type, holding the
 * item's time and size; an entry counts only while both still match.
 */
public class ImageCacheService {
    public static final String CACHE_NAME = "camera_imgcache";
    /**
     * Not created here. putImageData creates it before each write, so a deleted folder comes back.
     */
    private final File dir;

    /**
     * The whole file as read. The image starts at offset, after the 16-byte header.
     */
    public static class CachedImage {
        public byte[] data;
        public int offset;

        public CachedImage(byte[] data, int offset) {
            this.data = data;
            this.offset = offset;
        }
    }

    public ImageCacheService(Context context) {
        dir = CacheManager.getCacheDir(context, CACHE_NAME);
    }

    private File file(String key, int type) {
        // Slashes become underscores so the key names one file: key "/local/image/item/12" with
        // type 1 gives "_local_image_item_12_1".
        return new File(dir, key.replace('/', '_') + "_" + type);
    }

    /** The cached bytes start at offset (after the stored time and size), or null. */
    public synchronized CachedImage getImageData(String key, int type, long time, long size) {
        File f = file(key, type);
        if (!f.isFile()) {
            return null;
        }
        // Reads the whole file, header included, into one array that the result hands back as it
        // is.
        byte[] data = new byte[(int) f.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        ByteBuffer header = ByteBuffer.wrap(data);
        // The header is two big-endian longs, time then size. A file under 16 bytes, or either
        // value differing from the caller's, means the item changed, so the entry counts as
        // absent. The length test comes first so getLong never reads past a short array.
        if (data.length < 16 || header.getLong() != time || header.getLong() != size) {
            return null;
        }
        return new CachedImage(data, 16);
    }

    public synchronized void putImageData(String key, int type, byte[] value, long time, long size) {
        // A write failure is only logged. The caller gets no signal.
        dir.mkdirs();
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key, type)));
            try {
                // Same layout getImageData checks: time, size, then the image bytes.
                out.writeLong(time);
                out.writeLong(size);
                out.write(value);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
