/*
 * Root path from which local video cache keys are built as children.
 */
package com.oblatix.gallery.data;

/** Cache keys of local videos. */
public class LocalVideo {
    public static final Path ITEM_PATH = new Path("/local/video/item");
}
