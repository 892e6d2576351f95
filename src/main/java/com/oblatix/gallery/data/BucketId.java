/*
 * Fixed ids that tell the recorder album's two buckets apart.
 */
package com.oblatix.gallery.data;

/** Buckets of the car recorder's album: normal recordings and emergency recordings. */
public class BucketId {
    public static final int RECORD_BUCKET = 1;
    public static final int EMERGENCY_BUCKET = 2;
}
