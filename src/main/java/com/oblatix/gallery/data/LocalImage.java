/*
 * Root path from which local photo cache keys are built as children.
 */
package com.oblatix.gallery.data;

/** Cache keys of local photos. */
public class LocalImage {
    public static final Path ITEM_PATH = new Path("/local/image/item");
}
