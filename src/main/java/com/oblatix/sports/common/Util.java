/*
 * Collects static helpers the app shares: dp conversion, big- and little-endian byte decoding,
 * square thumbnails stored in an ImageCacheService, fitting a SurfaceView to a video aspect ratio,
 * parsing JPEG and video headers streamed from the camera, time and date formatting, and network,
 * storage and package checks. Every header parser builds on readFully and skipFully to read exact
 * byte counts. It also builds on bytesToLong and bytesToLongLittleEndian to turn fixed offsets
 * into integers. readThumbnailInfo calls readEndianness first, which opens a separate connection,
 * so the APP1 scan knows the byte order before it starts. The only mutable shared state is
 * cameraIp and appContext, and setAppContext must run before isPackageInstalled.
 */
package com.oblatix.sports.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.oblatix.gallery.common.BitmapCodec;
import com.oblatix.gallery.data.ImageCacheService;
import com.oblatix.gallery.data.LocalImage;
import com.oblatix.gallery.data.LocalVideo;
import com.oblatix.gallery.data.Path;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.data.CameraConnection;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.ToastUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Util {
    /**
     * 转换：dp-->px
     *
     * @param ctx
     * @param dpVal
     */

    public static int dpToPx(Context ctx, float dpVal) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g.
        // density 2.75 and 10 dp give 27.5 + 0.5 = 28.0, so 28 px.
        return (int) (dpVal * scale + 0.5f);
    }

    /**
     * Log tag used by the debug output of getVideoInfoS5 and readEndianness.
     */
    private static final String tag = Logger.getTag(Util.class);

    /**
     * Public and non-final, so any caller may reassign it; the methods below take full addresses
     * as parameters rather than reading this field.
     */
    public static String cameraIp = "192.168.42.1";

    /**
     * Fills buffer[0..size) even when a single read returns fewer bytes, stopping early only at
     * end of stream. It returns the number actually read, which callers compare with size to
     * detect truncation. The buffer must hold at least size bytes.
     */
    private static int readFully(byte[] buffer, InputStream in, int size)
            throws IOException {
        int offset = 0;
        int count = 0;

        while (offset < size && count != -1) {
            count = in.read(buffer, offset, size - offset);
            // read returns -1 at end of stream; Math.max keeps that from lowering the offset
            // before the loop condition sees count == -1.
            offset += Math.max(count, 0);
        }

        return offset;
    }

    /**
     * skip may return 0 without being at end of stream, so a zero or negative result falls back to
     * reading one byte. That tells a stall from EOF, and the byte counts as skipped. The result is
     * below size only when the stream ended.
     */
    private static long skipFully(BufferedInputStream in, long size)
            throws IOException {
        long offset = 0;
        long count = 0;

        while (offset < size) {
            count = in.skip(size - offset);
            if (count <= 0) {
                if (in.read() == -1) {
                    break;
                }
                count = 1;
            }
            offset += count;
        }

        return offset;
    }

    /**
     * Big-endian: the byte at offset is the most significant. For example bytes 0x01 0x02 with
     * length 2 give 0x0102 = 258. A length above 8 shifts bits out of the long.
     */
    public static long bytesToLong(byte[] bytes, int offset, int length) {
        long rst = 0;

        for (int i = offset; i < offset + length; i++) {
            // The +256 and the & 0xFF both map a negative byte to 0..255; the shift puts byte k
            // (counted from offset) at bit (length-1-k)*8.
            rst += ((bytes[i] < 0 ? (long) (bytes[i] + 256) : bytes[i]) & 0xFFL) << (length
                    - 1 - i + offset) * 8;
        }

        return rst;
    }

    /**
     * Little-endian counterpart: the byte at offset is least significant, so the same bytes 0x01
     * 0x02 give 0x0201 = 513.
     */
    public static long bytesToLongLittleEndian(byte[] bytes, int offset,
                                               int length) {
        long rst = 0;

        for (int i = offset; i < offset + length; i++) {
            rst += ((bytes[i] < 0 ? (long) (bytes[i] + 256) : bytes[i]) & 0xFFL) << ((i - offset)) * 8;
        }

        return rst;
    }

    /**
     * getConfig can return null for bitmaps whose format has no Bitmap.Config, and createBitmap
     * needs a non-null config, so RGB_565 is substituted.
     */
    private static Bitmap.Config getConfigOrDefault(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();

        if (config == null) {
            config = Bitmap.Config.RGB_565;
        }

        return config;
    }

    /**
     * Center-crops and downscales to a square of side min(width, height, length). When the source
     * is already square and no larger than length, the source itself is returned and recycle is
     * ignored. Example: 640x480 with length 320 gives size 320 and scale max(0.5, 0.667) = 0.667.
     * The drawn size is 427x320, shifted left by 53.5 so the middle 320 columns remain.
     */
    public static Bitmap squareThumbnail(Bitmap source, int length,
                                         boolean recycle) {
        int w = source.getWidth();
        int h = source.getHeight();
        int size = Math.min(w, h);

        if (w != h || size > length) {
            size = Math.min(length, size);

            // Taking the larger of the two ratios makes the scaled image cover the whole square;
            // the smaller would leave empty bands.
            float scale = Math.max((float) size / source.getWidth(),
                    (float) size / source.getHeight());

            Bitmap target = Bitmap.createBitmap(size, size,
                    getConfigOrDefault(source));
            int width = Math.round(source.getWidth() * scale);
            int height = Math.round(source.getHeight() * scale);
            Canvas canvas = new Canvas(target);

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
                    | Paint.DITHER_FLAG);
            // Negative offsets center the overflow so equal amounts are cropped from both sides of
            // the longer dimension.
            canvas.translate((size - width) / 2f, (size - height) / 2f);
            canvas.scale(scale, scale);
            canvas.drawBitmap((Bitmap) source, 0, 0, paint);

            // Recycling only after drawing matters, because the canvas reads source pixels during
            // drawBitmap.
            if (recycle) {
                source.recycle();
            }

            return target;
        }

        return source;
    }

    /**
     * Reads a thumbnail stored by generateThumbnail. The key must match exactly: the same Path
     * string, type argument 2, item.time and item.size. Type 1 maps to a LocalVideo path and type
     * 2 to a LocalImage path; any other type, or a cache miss, returns null. The cached bytes
     * start at cached.offset and run to the end of the array.
     */
    public static Bitmap loadCachedThumbnail(ImageCacheService cache, FileItem item) {
        Path lookup = null;

        if (item.type == 1)
            lookup = LocalVideo.ITEM_PATH.getChild(item.id);
        else if (item.type == 2)
            lookup = LocalImage.ITEM_PATH.getChild(item.id);

        if (lookup == null) return null;

        ImageCacheService.CachedImage cached = cache.getImageData(lookup.toString(), 2, item.time, item.size);

        if (cached == null) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeByteArray(cached.data, cached.offset, cached.data.length - cached.offset, options);
    }

    /**
     * Returns true only when a new thumbnail was written to the cache. It returns false for an
     * unknown type, an entry already cached under the same key, time and size, or a failed decode.
     */
    public static boolean generateThumbnail(ImageCacheService cache, FileItem item) {
        Path lookup = null;

        if (item.type == 1)
            lookup = LocalVideo.ITEM_PATH.getChild(item.id);
        else if (item.type == 2)
            lookup = LocalImage.ITEM_PATH.getChild(item.id);

        if (lookup == null) return false;

        // Already cached, nothing to generate.
        if (cache.getImageData(lookup.toString(), 2, item.time, item.size) != null) return false;

        Bitmap bitmap = null;

        if (item.type == 2) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            try {
                // An embedded EXIF thumbnail is tried first because decoding it avoids reading the
                // full-size image.
                byte[] thumbnail = new ExifInterface(item.path).getThumbnail();
                if (thumbnail != null) {
                    bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, options);
                }
            } catch (IOException e) {
                e.printStackTrace();
                bitmap = null;
            }

            // No EXIF thumbnail, decode a downsampled copy of the file.
            if (bitmap == null) {
                // First pass with inJustDecodeBounds fills only outWidth and outHeight so the
                // sample size can be chosen before allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.path, options);
                options.inJustDecodeBounds = false;
                // Shorter side divided by 320, e.g. 4000x3000 gives 9, which the decoder treats as
                // the next lower power of two, 8. Images whose shorter side is under 320 give 0,
                // which means no subsampling.
                options.inSampleSize = Math.min(options.outWidth, options.outHeight) / 320;
                bitmap = BitmapFactory.decodeFile(item.path, options);
            }
        } else if (item.type == 1) {
            bitmap = BitmapCodec.createVideoThumbnail(item.path);
        }

        Bitmap thumbnail = null;
        if (bitmap != null) {
            // recycle is true, so when a new square bitmap is drawn the intermediate decode is
            // freed at once.
            thumbnail = squareThumbnail(bitmap, 320, true);
        }

        if (thumbnail != null) {
            // Stored under the same key, type argument 2, time and size that loadCachedThumbnail
            // looks up, so a change here must be mirrored there.
            cache.putImageData(lookup.toString(), 2, BitmapCodec.compressToBytes(thumbnail), item.time, item.size);
        }

        return thumbnail != null;
    }

    /**
     * Fits the video aspect ratio inside the window's decor view and returns that size. It returns
     * null when there is no preview view or when the decor view has not been measured yet (a zero
     * dimension). A zero video dimension falls back to 16:9. Example: portrait decor 1080x1920
     * with a 1280x720 video has origin ratio 0.5625 < 1.778. Height becomes 1080/1.778 = 607.5,
     * ceiled to 608, giving (1080, 608).
     */
    public static android.graphics.Point computePreviewSize(Activity activity, SurfaceView cameraPreview, int videowidth, int videoHeight) {
        if (cameraPreview == null) return null;


        int w = videowidth;
        int h = videoHeight;
        if (w == 0 || h == 0) {
            w = 16;
            h = 9;
        }

        int decorWidth = activity.getWindow().getDecorView().getWidth();
        int decorHeight = activity.getWindow().getDecorView().getHeight();
        double cwidth = decorWidth;
        double cheight = decorHeight;
        boolean isPortraint = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Make the long side follow the current orientation.
        if ((decorWidth > decorHeight && isPortraint)
                || decorWidth < decorHeight && !isPortraint) {
            cwidth = decorHeight;
            cheight = decorWidth;
        }

        if (cwidth * cheight == 0 || w * h == 0) {
            return null;
        }
        double target_ratio = (double) w / h;
        double origin_ratio = cwidth / cheight;

        // A window narrower than the video ratio keeps its width and shrinks height; otherwise it
        // keeps height and shrinks width, so the result always fits inside the window.
        if (origin_ratio < target_ratio) {
            cheight = cwidth / target_ratio;
        } else {
            cwidth = cheight * target_ratio;
        }
        // Multiplying and dividing by the same dimension leaves the fitted size, and ceil rounds a
        // fractional pixel up.
        int pw = (int) Math.ceil(cwidth * w / w);
        int ph = (int) Math.ceil(cheight * h / h);
        android.graphics.Point point = new android.graphics.Point(pw, ph);


        return point;
    }

    /**
     * The surface buffer is set to the video's pixel size while the view is laid out at the fitted
     * size, so the video is scaled without distortion. Nothing changes when computePreviewSize
     * returns null.
     */
    public static void applySurfaceAspect(Activity activity, SurfaceView cameraPreview, int videoWidth, int videoHeight) {
        if (cameraPreview == null) return;

        SurfaceHolder surfaceHolder = cameraPreview.getHolder();
        android.graphics.Point point = computePreviewSize(activity, cameraPreview, videoWidth, videoHeight);
        if (point == null)
            return;

        //設置sureface实际像素
        surfaceHolder.setFixedSize(videoWidth, videoHeight);

        ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();
        int initHeight = params.height;
        //设置显示实际像素
        params.width = point.x;
        params.height = point.y;

        // Reassigning the layout params requests a new layout so the new width and height take
        // effect.
        cameraPreview.setLayoutParams(params);

        cameraPreview.invalidate();

    }

    /**
     * Result of readMediaInfo and readThumbnailInfo. From readMediaInfo, exifBytes holds segment
     * bytes; from readThumbnailInfo, it holds bytes fetched at the thumbnail offset. orientation
     * stays 0 when nothing was found.
     */
    public static class CameraMediaInfoData {
        public byte[] exifBytes;
        public int orientation;
    }

    /**
     * Streams a JPEG from the camera and walks its segments. Each segment is 4 header bytes: a
     * 2-byte marker and a big-endian length that counts itself. APP1 segments are scanned for
     * orientation or skipped. The first non-APP1 segment's body becomes exifBytes and ends the
     * walk. Returns an empty object on a truncated APP1 and null when the searched byte pair lies
     * too near the segment end. After an exception, it returns whatever was parsed so far.
     */
    public static CameraMediaInfoData readMediaInfo(String address, boolean readOrientation) {
        CameraMediaInfoData rst = new CameraMediaInfoData();
        byte[] header = new byte[8];
        int orientation = 0;
        byte[] exifBytes = null;

        CameraConnection conn = new CameraConnection(address, 65536);
        BufferedInputStream in = conn.getInputStream();

        if (in != null) {
            try {
                readFully(header, in, 2);

                // The stream must start with FF D8; otherwise both results stay empty and no
                // segments are read.
                if ((header[0] & 0xFF) != 0xFF
                        || (header[1] & 0xFF) != 0xD8) {
                    // Invalid SOI.
                    exifBytes = null;
                    orientation = 0;
                } else {
                    orientation = 0;

                    while (true) {
                        byte[] data;
                        readFully(header, in, 4);

                        // The length field includes its own two bytes, e.g. header FF E1 00 10
                        // means 16 - 2 = 14 body bytes follow.
                        int length = (int) (bytesToLong(
                                header, 2, 2)) - 2;

                        // A length field of 0 or 1 cannot cover itself, so the walk stops there.
                        if (length < 0) {
                            break;
                        }

                        if ((header[0] & 0xFF) == 0xFF
                                && (header[1] & 0xFF) == 0xE1) {
                            if (readOrientation) {
                                data = new byte[length];

                                if (readFully(data, in, length) != length) {
                                    // Truncated APP1 segment.

                                    return rst;
                                }

                                // Searches the body for the bytes 0x92 0x7C in either order.
                                // Finding 92 7C reads the following value big-endian; finding 7C
                                // 92 reads it little-endian.
                                for (int i = 0; i < length - 1; i++) {
                                    if ((data[i] & 0xFF) == 0x92
                                            && (data[i + 1] & 0xFF) == 0x7c) {
                                        // The 4-byte value is read 8 bytes past the match, and
                                        // orientation is the byte at value + 6. For example, a
                                        // value of 100 reads data[106], and only when that index
                                        // lies inside the segment.
                                        i += 8;

                                        // Callers receive null here, not an empty
                                        // CameraMediaInfoData.
                                        if (i >= length) {
                                            return null;
                                        }

                                        int endian = (int) bytesToLong(data, i, 4);
                                        int exifLength = endian;
                                        int index = exifLength + 12 - 6;

                                        if (index >= 0 && index < length) {
                                            orientation = data[index] & 0xFF;
                                        }

                                        break;
                                    } else if ((data[i + 1] & 0xFF) == 0x92
                                            && (data[i] & 0xFF) == 0x7c) {
                                        i += 8;

                                        if (i >= length) {
                                            return null;
                                        }

                                        int endian = (int) bytesToLongLittleEndian(data, i, 4);
                                        int exifLength = endian;
                                        int index = exifLength + 12 - 6;

                                        if (index >= 0 && index < length) {
                                            orientation = data[index] & 0xFF;
                                        }

                                        break;
                                    }
                                }
                            } else {
                                // Without orientation the body is skipped rather than buffered; a
                                // short skip means the stream ended.
                                if (skipFully(in, length) != length) {
                                    // Truncated APP1 segment.
                                    return rst;
                                }
                            }
                        } else {
                            // A 2-byte big-endian value, so it lies in 0..65535.
                            int segmentLength = (int) bytesToLong(header, 2, 2);

                            if (segmentLength < 0) {
                                return null;
                            }

                            // Below the 2-byte maximum the body is length - 2 bytes, e.g. 0x1000
                            // gives 4094 bytes.
                            if (segmentLength < 65535) {
                                exifBytes = new byte[segmentLength - 2];
                                readFully(exifBytes, in, exifBytes.length);
                            } else if (segmentLength == 65535) {
                                // A full segment may continue in a following APP2 segment.
                                data = new byte[65533];

                                int exifLength;
                                byte[] exifData;

                                readFully(data, in, data.length);
                                readFully(header, in, 4);

                                if ((header[0] & 0xFF) == 0xFF
                                        && (header[1] & 0xFF) == 0xE2) {
                                    exifLength = (int) bytesToLong(header, 2, 2);

                                    if (exifLength > 0 && exifLength < 65535) {
                                        exifLength -= 2;
                                        exifData = new byte[exifLength];
                                        readFully(exifData, in, exifData.length);
                                    } else {
                                        exifData = null;
                                        exifLength = 0;
                                    }
                                } else {
                                    exifData = null;
                                    exifLength = 0;
                                }
                                // Example: a following FF E2 length of 1002 appends 1000 bytes,
                                // giving 66533 bytes in total.
                                exifBytes = new byte[65533 + exifLength];

                                System.arraycopy(data, 0, exifBytes, 0, data.length);

                                if (exifLength > 0 && exifData != null) {
                                    System.arraycopy(exifData, 0, exifBytes, data.length,
                                            exifData.length);
                                }
                            } else {
                                exifBytes = null;
                            }
                            // Only the first non-APP1 segment is taken; later segments are never
                            // read.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Return whatever was parsed before the failure.
            } finally {
                // Runs on every exit from the try, including the early returns inside it, so the
                // camera connection is always closed.
                conn.close();
            }
        }


        rst = new CameraMediaInfoData();
        rst.exifBytes = exifBytes;
        rst.orientation = orientation;


        return rst;
    }

    /**
     * Returns the camera's embedded thumbnail bytes plus orientation. readEndianness opens its own
     * connection first, so the APP1 scan only accepts the pair in the detected byte order. An FF
     * E2 segment supplies big-endian offset and size fields at bytes 82 and 98 of its first 150
     * bytes. Any other marker ends the walk. The thumbnail is then fetched with a separate ranged
     * HTTP GET.
     */
    public static CameraMediaInfoData readThumbnailInfo(String address, boolean readOrientation) {
        CameraMediaInfoData rst = new CameraMediaInfoData();
        byte[] header = new byte[8];
        int orientation = 0;
        int thumbnailOffset = 0;
        int thumbnailSize = 0;
        int entian = 0;

        if (readOrientation) {
            entian = readEndianness(address);
        }
        CameraConnection conn = new CameraConnection(address, 65536);
        BufferedInputStream in = conn.getInputStream();

        if (in != null) {
            try {
                readFully(header, in, 2);

                if ((header[0] & 0xFF) != 0xFF || (header[1] & 0xFF) != 0xD8) {
                    // Invalid SOI.

                } else {

                    while (true) {
                        readFully(header, in, 4);

                        int length = (int) (bytesToLong(header, 2, 2)) - 2;

                        if ((header[0] & 0xFF) == 0xFF
                                && (header[1] & 0xFF) == 0xE1) {

                            if (readOrientation) {
                                // Checked here rather than before the marker test, so a bad length
                                // on a non-APP1 segment still reaches the later branches.
                                if (length < 0) {
                                    return rst;
                                }

                                byte[] data = new byte[length];

                                if (readFully(data, in, length) != length) {
                                    // Truncated APP1 segment.
                                    return rst;
                                }

                                for (int i = 0; i < length - 1; i++) {
                                    // entian 0 (big-endian) accepts only 92 7C and entian 1 only
                                    // 7C 92. A mismatch means no orientation is found in this
                                    // segment.
                                    if (entian == 0
                                            && (data[i] & 0xFF) == 0x92
                                            && (data[i + 1] & 0xFF) == 0x7c) {
                                        i += 8;

                                        if (i >= length) {
                                            return null;
                                        }

                                        int endian = (int) bytesToLong(data, i, 4);
                                        int exifLength = endian;
                                        int index = exifLength + 12 - 6;

                                        // The prefix decrement makes the bound length - 1; the
                                        // loop breaks right after, so the changed length affects
                                        // nothing else.
                                        if (index >= 0 && index < --length) {
                                            orientation = data[index] & 0xFF;
                                        }

                                        break;
                                    } else if (entian == 1
                                            && (data[i + 1] & 0xFF) == 0x92
                                            && (data[i] & 0xFF) == 0x7c) {
                                        i += 8;

                                        if (i >= length) {
                                            return null;
                                        }

                                        int endian = (int) bytesToLongLittleEndian(data, i, 4);
                                        int exifLength = endian;
                                        int index = exifLength + 12 - 6;

                                        if (index >= 0 && index < --length) {
                                            orientation = data[index] & 0xFF;
                                        }

                                        break;
                                    }
                                }
                            } else {
                                if (skipFully(in, length) != length) {
                                    // Truncated APP1 segment.
                                    return rst;
                                }
                            }
                        } else if ((header[0] & 0xFF) == 0xFF
                                && (header[1] & 0xFF) == 0xE2) {
                            // Only the first 150 bytes are read, enough to cover the 4-byte fields
                            // at 82 and 98; the walk ends afterwards.
                            byte[] data = new byte[150];

                            readFully(data, in, data.length);

                            thumbnailOffset = (int) bytesToLong(data, 82, 4);
                            thumbnailSize = (int) bytesToLong(data, 98, 4);

                            break;
                        } else {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                conn.close();
            }
        }
        byte[] exifBytes = null;
        // The thumbnail is fetched only for a positive offset and a size under 1048576 bytes (1
        // MiB), which bounds the allocation below.
        if (thumbnailSize > 0 && thumbnailSize < 1048576 && thumbnailOffset > 0) {
            try {

                URL url = new URL(address);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // An open-ended Range starts the response at the thumbnail offset; only
                // thumbnailSize bytes are then consumed.
                connection.setRequestProperty("Range", "bytes=" + thumbnailOffset + "-");
                exifBytes = new byte[thumbnailSize];
                InputStream inServer = connection.getInputStream();
                // A short response leaves the rest of exifBytes as zeros, since the readFully
                // count is not checked.
                readFully(exifBytes, inServer, thumbnailSize);
                inServer.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        rst = new CameraMediaInfoData();
        rst.exifBytes = exifBytes;
        rst.orientation = orientation;

        return rst;
    }

    /**
     * Filled differently by the two paths of getVideoInfo; fields a path does not set stay 0 or
     * null.
     */
    public static class VideoInfo {
        public int width;
        public int height;
        public int bitrate;
        public int durationSeconds;
        public int indexCount;
        public byte[] indexData;
    }

    /**
     * When DeviceUtils.isHotspotWifi() is true, only bitrate is set, from readFrameRate, and no
     * index is read. Otherwise the box-parsing path getVideoInfoS5 fills every field.
     */
    public static VideoInfo getVideoInfo(String address) {

        VideoInfo rst;
        if (DeviceUtils.isHotspotWifi()) {
            rst = new VideoInfo();
            rst.bitrate = readFrameRate(address);
            rst.indexData = null;
            rst.indexCount = 0;
        } else
            rst = getVideoInfoS5(address);

        return rst;
    }

    /**
     * Makes up to three requests. A stream read walks the leading boxes to compute an offset. A
     * ranged GET there reads 256 bytes with timescale at 28, duration at 32, and width and height
     * at 208 and 212. A suffix-range GET reads the index block. Durations are whole seconds, e.g.
     * duration 65432 with timescale 1000 gives 65.
     */
    public static VideoInfo getVideoInfoS5(String address) {
        VideoInfo rst = new VideoInfo();
        long offset;
        CameraConnection conn = new CameraConnection(address, 65536);
        BufferedInputStream bufferIn = conn.getInputStream();
        long s = System.currentTimeMillis();

        if (bufferIn != null) {
            try {
                byte[] data = new byte[4];
                readFully(data, bufferIn, 4);

                long headerLength = bytesToLong(data, 0, 4);

                // The first 4 bytes were already consumed, so headerLength - 4 more bytes reach
                // the next box.
                skipFully(bufferIn, headerLength - 4);
                readFully(data, bufferIn, 4);
                long length = bytesToLong(data, 0, 4);
                readFully(data, bufferIn, 4);
                String atomName = new String(data);
                if (!TextUtils.isEmpty(atomName) && atomName.equals("frea")) {
                    Logger.debug(tag, "getVideoInfoS5 = " + atomName);
                    skipFully(bufferIn, length - 8);
                    readFully(data, bufferIn, 4);
                    // Example: headerLength 32, a "frea" box of length 100, and a following size
                    // of 500 give offset 500 + 132 = 632.
                    offset = bytesToLong(data, 0, 4) + (headerLength + length);
                } else {
                    offset = headerLength + length;
                }
            } catch (Exception e) {
                e.printStackTrace();
                offset = 0;
            }
        } else {
            offset = 0;
        }
        // The streaming connection is closed before the ranged HTTP requests open their own
        // connections.
        conn.close();

        Logger.debug("haha", "pos = " + offset + "," + address);
        HttpURLConnection urlConnection;
        // offset 0 signals that the box walk failed or there was no stream, so the duration and
        // size request is skipped.
        if (offset > 0) {
            try {
                URL url = new URL(address);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Range", "bytes=" + offset + "-");
                byte[] exifData = new byte[256];

                InputStream inServer = urlConnection.getInputStream();
                readFully(exifData, inServer, exifData.length);
                long timeScale = bytesToLong(exifData, 28, 4);
                long duration = bytesToLong(exifData, 32, 4);
                if (timeScale != 0) {
                    rst.bitrate = (int) (duration / timeScale);
                    rst.durationSeconds = (int) (duration / timeScale);
                }

                rst.width = (int) bytesToLong(exifData, 208, 2);
                rst.height = (int) bytesToLong(exifData, 212, 2);

                inServer.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failure here returns without attempting the index request, leaving indexData
                // null.
                return rst;
            }
        }
        long e = System.currentTimeMillis();
        Logger.debug("haha", "time = " + (e - s) + ",file = " + address);
        try {

            URL url = new URL(address);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Read the index block from the end of the file.
            urlConnection.setRequestProperty("Range", "bytes=" + -4108);
            byte[] exifData = new byte[12];

            InputStream inServer = urlConnection.getInputStream();
            readFully(exifData, inServer, exifData.length);

            int offsetIndex = (int) bytesToLong(exifData, 0, 4);
            int indexType = (int) bytesToLong(exifData, 4, 4);
            int indexCount = (int) bytesToLong(exifData, 8, 4);

            // The type must equal the expected constant and the count must be 1..1024. Otherwise
            // indexData stays null and indexCount stays 0.
            if (indexType != 1751934836 || indexCount <= 0 || indexCount > 1024) {
                // Invalid index
            } else {
                // Each entry is 4 bytes, so the array size follows directly from indexCount.
                rst.indexData = new byte[indexCount * 4];
                readFully(rst.indexData, inServer, rst.indexData.length);
                rst.indexCount = indexCount;
            }

            inServer.close();
        } catch (IOException e2) {
            // Any failure resets both index fields, so callers can test indexCount alone.
            rst.indexData = null;
            rst.indexCount = 0;
            e2.printStackTrace();
        }
        return rst;
    }

    /**
     * Formats the time of day in the default time zone, unlike the duration formatters below,
     * which use GMT.
     */
    public static String formatClock(long millisecond) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisecond);

        return format.format(calendar.getTime());
    }

    /**
     * Formats a duration. GMT keeps the local offset from shifting it, e.g. 3,723,000 ms gives
     * "01:02:03". At 20 hours or more, hours come from division so they can exceed 23, e.g.
     * 90,000,000 ms gives "25:00:00".
     */
    public static String formatDuration(long millesecond) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        SimpleDateFormat formatMinute = new SimpleDateFormat("mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        formatMinute.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Date date = new Date();
        StringBuffer timeBuffer = new StringBuffer();
        //设定时间长度最大值20个小时
        if (millesecond < 20 * 60 * 60 * 1000) {
            date.setTime(millesecond);
            timeBuffer.append(format.format(date));
        } else {
            date.setTime(millesecond);
            timeBuffer.append(String.valueOf((int) (millesecond / 1000 / 60 / 60)));
            timeBuffer.append(":");
            timeBuffer.append(formatMinute.format(date));
        }
        return timeBuffer.toString();
    }

    /**
     * Skips 12 bytes of the stream and reads two: 'MM' gives 0 (big-endian) and 'II' gives 1
     * (little-endian). Anything else, a missing stream or an exception yields 0.
     */
    public static int readEndianness(String address) {
        int entian = 0;

        CameraMediaInfoData rst = new CameraMediaInfoData();
        byte[] header = new byte[8];

        CameraConnection conn = new CameraConnection(address, 65536);
        BufferedInputStream in = conn.getInputStream();

        if (in != null) {
            try {
                skipFully(in, 12);

                readFully(header, in, 2);
                int length = (int) bytesToLong(
                        header, 0, 2);
                Logger.debug(tag, "length == " + length);
                if (length == 0x4d4d)   // 'MM'
                {
                    entian = 0;
                } else if (length == 0x4949) // 'II'
                {
                    entian = 1;
                }

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                conn.close();
            }
        }
        return entian;
    }

    /**
     * Under an hour the result is mm:ss and otherwise HH:mm:ss, e.g. 125 gives "02:05" and 3725
     * gives "01:02:05".
     */
    public static String formatSeconds(int seconds) {
        Date date = new Date();
        date.setTime((long) seconds * 1000);
        return formatTime(date.getTime(), seconds >= 3600 ? "HH:mm:ss" : "mm:ss");
    }

    /** A duration in ms as HH:mm:ss. */
    public static String formatTime(long time) {
        return formatTime(time, "HH:mm:ss");
    }

    /**
     * The GMT time zone keeps a millisecond duration from being shifted by the local offset.
     */
    public static String formatTime(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Date date = new Date();
        date.setTime(time);
        return format.format(date);
    }

    /**
     * Compares the calendar year, month and day fields, not elapsed time. The same date returns
     * the localized "today" string. The same year gives an unpadded "M-D" such as "3-7", and
     * otherwise "YYYY-M-D".
     */
    public static String formatRelativeDate(Context context, long timestamp) {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(timestamp);
        int year = current.get(Calendar.YEAR) - when.get(Calendar.YEAR);
        int month = current.get(Calendar.MONTH) - when.get(Calendar.MONTH);
        int day = current.get(Calendar.DATE) - when.get(Calendar.DATE);
        if (year == 0 && month == 0 && day == 0) {
            return context.getString(R.string.today);
        } else if (year == 0) {
            return String.format("%1$d-%2$d", when.get(Calendar.MONTH) + 1, when.get(Calendar.DATE));
        }
        return String.format("%1$d-%2$d-%3$d", when.get(Calendar.YEAR), when.get(Calendar.MONTH) + 1, when.get(Calendar.DATE));
    }

    /**
     * Appends the subtitle in parentheses on a new line and shrinks everything after the title,
     * including the line break, to 80% size.
     */
    public static CharSequence formatTitleWithSubtitle(Context context, int title, String subTitle) {
        String prefix = context.getString(title);
        String suffix = "\r\n(" + subTitle + ")";
        String finalTitle = prefix + suffix;
        SpannableString ss = new SpannableString(finalTitle);
        ss.setSpan(new RelativeSizeSpan(0.8f), prefix.length(), ss.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss.subSequence(0, ss.length());
    }

    /**
     * The same layout as formatTitleWithSubtitle with an extra plain line; both subtitle lines are
     * shrunk to 80%.
     */
    public static CharSequence formatTitleWithTwoSubtitles(Context context, int title, String subtitle1,
                                                           String subTitle2) {
        String prefix = context.getString(title);
        String suffix1 = "\r\n" + subtitle1;
        String suffix2 = "\r\n(" + subTitle2 + ")";
        String finalTitle = prefix + suffix1 + suffix2;
        SpannableString ss = new SpannableString(finalTitle);
        ss.setSpan(new RelativeSizeSpan(0.8f), prefix.length(), ss.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss.subSequence(0, ss.length());
    }

    /**
     * True only when an active network exists and its type is Wi-Fi; no active network gives
     * false.
     */
    public static boolean isWifiConnected(Context context) {
        boolean networkOk = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net != null && net.getType() == ConnectivityManager.TYPE_WIFI) {
            networkOk = true;
        }
        return networkOk;
    }

    /**
     * Reads big-endian values at bytes 60 and 64 of the stream's first 68 bytes and returns their
     * integer quotient. For example, 30000 over 1001 gives 29. A zero denominator, a short read or
     * an exception returns 0.
     */
    public static int readFrameRate(String playUrl) {
        int ret = 0;
        CameraConnection conn = new CameraConnection(playUrl, 8 * 1024);
        BufferedInputStream in = conn.getInputStream();
        if (in != null) {
            try {
                byte[] data = new byte[68];
                // A single read call; if the buffered stream returns fewer than 68 bytes, the
                // method returns 0 rather than retrying.
                if (in.read(data) == 68) {
                    int rateDu = (int) bytesToLong(data, 60, 4);
                    int rateNum = (int) bytesToLong(data, 64, 4);
                    if (rateDu > 0) {
                        ret = rateNum / rateDu;
                    }
                }
            } catch (Exception e) {
                // The frame rate stays 0.
            }
        }
        conn.close();
        return ret;
    }

    public static boolean isMobileConnected(Context context) {
        boolean networkOk = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net != null && net.getType() == ConnectivityManager.TYPE_MOBILE) {
            networkOk = true;
        }
        return networkOk;
    }

    /**
     * Returns the type name for Wi-Fi, the subtype name for mobile networks, and "UNKNOWN" for
     * anything else or when no network is active.
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "UNKNOWN";
        }
        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net == null) {
            return "UNKNOWN";
        }
        int type = net.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return net.getTypeName();
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            return net.getSubtypeName();
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * Buffers the whole stream in memory until end of stream. The result is null when there is no
     * stream or an exception occurs, and partial data is then discarded.
     */
    public static byte[] readAllBytes(String playUrl) {
        byte[] ret = null;
        CameraConnection conn = new CameraConnection(playUrl, 8 * 1024);
        BufferedInputStream in = conn.getInputStream();
        if (in != null) {
            try {
                int size = 0;
                byte buffer[] = new byte[8 * 1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream(8 * 1024);
                while ((size = in.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }
                ret = out.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        conn.close();
        return ret;
    }

    /**
     * Must be called before isPackageInstalled, which reads appContext.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * A null reader yields null; otherwise the next line is logged and returned, or null at end of
     * stream.
     */
    public static String readResponseLine(BufferedReader reader) throws IOException {
        String res = null;
        if (reader != null) {
            res = reader.readLine();
            Logger.info("cam_client", "Util getResponse = " + res);
        }

        return res;
    }

    /**
     * CRLF ends the command, and the flush pushes it out immediately so the peer can respond
     * before the next write. A null writer makes this a no-op.
     */
    public static void writeRequestLine(BufferedWriter writer, String cmd) throws IOException {
        if (writer != null) {
            Logger.error("cam_client", "Util request = " + cmd);
            writer.write(cmd + "\r\n");
            writer.flush();
        }
    }

    /**
     * Deletes depth-first, because java.io.File.delete fails on a non-empty directory. Return
     * values are ignored, so a failed deletion goes unreported.
     */
    public static void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null || files.length == 0) {
                    file.delete();
                } else {
                    for (int i = 0; i < files.length; i++) {
                        deleteRecursively(files[i]);
                    }
                    file.delete();
                }
            }
        }
    }

    /**
     * The -d option makes logcat dump its buffer and exit, so the read loop ends at end of stream.
     * The target file is overwritten.
     */
    public static void dumpLogcat(String targetPath) throws IOException {
        Process logcat;
        String[] cmd = new String[]{"logcat", "-v", "time", "-d"};

        logcat = Runtime.getRuntime().exec(cmd);

        InputStreamReader isReader = new InputStreamReader(logcat.getInputStream());
        OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(targetPath));

        BufferedReader bufferedReader = new BufferedReader(isReader);
        BufferedWriter bufferedWriter = new BufferedWriter(osWriter);

        String line;
        while ((line = bufferedReader.readLine()) != null) {
            bufferedWriter.write(line);
            bufferedWriter.newLine();
        }

        // Closing the buffered writer first flushes its pending lines to the file.
        bufferedWriter.close();
        osWriter.close();

        bufferedReader.close();
        isReader.close();
    }

    private static Context appContext;

    /**
     * Requires size to fit after reserving 100 MB. For example, 500 MB free and a request of 450
     * MB leaves 400 MB available, so the result is false. A size of zero or below also returns
     * false.
     */
    public static boolean hasSpaceFor(long size) {
        long freeSpace = FileRepository.getFreeSpace();
        if (size <= 0) return false;
        // Keep 100 MB free for the system.
        freeSpace -= 104857600L;
        if (freeSpace <= 0) return false;
        if (size > freeSpace)
            return false;
        return true;
    }

    /**
     * Applies the same rule as hasSpaceFor but also shows a dialog on failure. Both failure
     * branches show the same message, and the button with id 1 dismisses it.
     */
    public static boolean checkStorageSpace(final Activity activity, long size) {
        long freeSpace = FileRepository.getFreeSpace();
        if (size <= 0) return false;
        // Keep 100 MB free for the system.
        freeSpace -= 104857600L;
        if (freeSpace <= 0) {
            DialogHelper.showDialog(activity,
                    activity.getResources().getString(R.string.phone_not_have_100m_space),
                    activity.getResources().getString(R.string.ok), null, false, false, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case 1:
                                    DialogHelper.dismissDialog(activity);
                                    break;
                                default:
                                    break;

                            }
                        }
                    });
            return false;
        } else if (size > freeSpace) {
            DialogHelper.showDialog(activity,
                    activity.getResources().getString(R.string.phone_not_have_100m_space),
                    activity.getResources().getString(R.string.ok), null, false, false, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case 1:
                                    DialogHelper.dismissDialog(activity);
                                    break;
                                default:
                                    break;

                            }
                        }
                    });
            return false;
        }
        return true;
    }

    /**
     * Returns true only when a network is active and DeviceUtils.isConnectedToDevice() is false.
     * With isAlert, no network shows a toast. A device connection shows a dialog where id 1 opens
     * Wi-Fi settings and id 0 cancels.
     */
    public static boolean checkNetwork(final Activity activity, boolean isAlert) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net == null) {
            if (isAlert) {
                ToastUtil.show(activity, R.string.no_connect);
            }
            return false;
        } else if (DeviceUtils.isConnectedToDevice()) {

            if (isAlert) {
                DialogHelper.showDialog(activity, activity.getResources().getString(R.string.disconnect_s1_to_select_internet
                        ), activity.getResources().getString(R.string.ok), activity.getResources().getString
                        (R.string
                        .cancel), true, true, null,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case 0:
                                        DialogHelper.dismissDialog(activity);
                                        break;
                                    case 1:
                                        DialogHelper.dismissDialog(activity);
                                        Intent mIntent = new Intent("android.settings.WIFI_SETTINGS");
                                        activity.startActivity(mIntent);
                                        break;
                                    default:
                                        break;
                                }

                            }

                        });

            }
            return false;
        }
        return true;
    }

    private static float unusedScale = 0.0f;

    /**
     * Returns true only on the first call for a key in the "open_first" preferences, then stores
     * false. commit writes synchronously, so a second call right after sees false.
     */
    public static boolean consumeFirstOpenFlag(Context c, String key) {
        Boolean isFirst = true;
        SharedPreferences system_language_prf = c.getSharedPreferences(
                "open_first", Context.MODE_PRIVATE);

        isFirst = system_language_prf.getBoolean(key, true);
        if (isFirst) {
            SharedPreferences.Editor editor = system_language_prf.edit();
            editor.putBoolean(key, !isFirst);
            editor.commit();
        }
        return isFirst;
    }

    /**
     * Built at class load in the default time zone, so these millisecond values depend on the
     * device's zone at that moment.
     */
    public static long epoch1900Millis = new GregorianCalendar(1900, 0, 1).getTimeInMillis();
    public static long epoch1990Millis = new GregorianCalendar(1990, 0, 1).getTimeInMillis();
    public static long epoch1800Millis = new GregorianCalendar(1800, 0, 1).getTimeInMillis();

    /**
     * Returns null if the package lookup throws.
     */
    public static String getAppVersionName() {
        PackageInfo info;
        String appVersionName = null;

        try {
            PackageManager pm = DomorApplication.getInstance().getPackageManager();
            info = pm.getPackageInfo(DomorApplication.getInstance()
                    .getPackageName(), 0);
            appVersionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appVersionName;
    }

    /**
     * Returns true when the package manager finds the package and false on NameNotFoundException.
     * It needs appContext from setAppContext.
     */
    public static boolean isPackageInstalled(String packageName) {
        PackageInfo info = null;
        try {
            info = appContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info != null;
    }

    /**
     * Prefers the external cache directory and falls back to internal storage when external
     * storage is unavailable and getExternalCacheDir returns null.
     */
    public static File getCacheDirectory(Context context) {
        File cacheDirectory = context.getExternalCacheDir();
        if (cacheDirectory == null) {
            cacheDirectory = context.getCacheDir();
        }

        return cacheDirectory;
    }

    /**
     * Returns null when the application has no meta-data bundle or the key is absent.
     */
    public static String getMetaDataString(Context ctx, String name) {
        ApplicationInfo ai;
        String value = null;
        try {
            ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                value = ai.metaData.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return value;
    }
}
