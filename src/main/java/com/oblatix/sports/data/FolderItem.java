/*
 * Holds an id and a camera folder name; FileRepository caches this pair to build camera paths and
 * URLs.
 */
package com.oblatix.sports.data;

/** A camera DCIM folder, a row of the folders table. */
public class FolderItem {
    public long id;
    public String name;
}
