/*
 * Reads a photo's EXIF position once, at construction, into two public fields that callers read
 * directly.
 */
package com.oblatix.sports.gallery.exif;

import android.media.ExifInterface;

/** The GPS position of a photo's EXIF, 0/0 when it has none. */
public class ExifGpsInfo {
    public double latitude;
    public double longitude;

    public ExifGpsInfo(ExifInterface exif) {
        float[] latLong = new float[2];
        // getLatLong fills the array and returns false when the EXIF has no position; both fields
        // then keep Java's default of 0.
        if (exif.getLatLong(latLong)) {
            latitude = latLong[0];
            longitude = latLong[1];
        }
    }
}
