/*
 * Root path under which camera album items get their cache keys.
 */
package com.oblatix.gallery.data;

/** Cache keys of camera album items. */
public class ItemKeyEncoder {
    public static final Path ITEM_KEY = new Path("/camera/item");
}
