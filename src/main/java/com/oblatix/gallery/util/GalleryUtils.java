/*
 * Converts dp to pixels with the system display density and rounds: density 2.0 turns 8 dp into 16
 * px.
 */
package com.oblatix.gallery.util;

import android.content.res.Resources;

public class GalleryUtils {
    public static int dpToPixel(int dp) {
        return Math.round(Resources.getSystem().getDisplayMetrics().density * dp);
    }
}
