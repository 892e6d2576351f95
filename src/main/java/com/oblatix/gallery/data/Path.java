/*
 * Immutable string key for a media item, built by appending ids to a root.
 */
package com.oblatix.gallery.data;

/** A slash-separated key of a media item, e.g. "/local/image/item/12". */
public class Path {
    private final String path;

    public Path(String path) {
        this.path = path;
    }

    public Path getChild(long id) {
        // Appends "/id": root "/local/video/item" with id 7 gives "/local/video/item/7".
        return new Path(path + "/" + id);
    }

    @Override
    public String toString() {
        return path;
    }
}
