/*
 * Static helpers that turn a bitmap into JPEG bytes and take a small still frame from a local
 * video file.
 */
package com.oblatix.gallery.common;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

public class BitmapCodec {
    public static byte[] compressToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
        // JPEG at quality 90. The 64 KiB starting buffer only saves regrowth, and larger images
        // still fit.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A frame of a local video, or null. */
    public static Bitmap createVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
    }
}
