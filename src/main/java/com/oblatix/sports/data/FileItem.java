/*
 * A plain holder filled by FileRepository from the files table or from MediaStore. Fields that a
 * query doesn't read keep their defaults; getFiles, for example, leaves duration, width, height
 * and rate at 0.
 */
package com.oblatix.sports.data;

/**
 * One camera or local file: a row of the files table, or a MediaStore row for local files.
 */
public class FileItem {
    public long id;
    public long folderId;
    public String name;
    /** 1 = video, 2 = photo. */
    public int type;
    /**
     * Bytes of the original file. getFileSize returns either this or thumSize.
     */
    public long size;
    /** Capture time in ms. */
    public long time;
    public int groupId;
    public boolean hasThmVideo;
    public boolean hasThmImage;
    /** Size of the small (_THM.MP4) version. */
    public long thumSize;
    public int imageType;
    /** Seconds. */
    public int duration;
    public int width;
    public int height;
    public int rate;
    public int downloadState;
    /** Local file path (local files only). */
    public String path;

    public void recycle() {
    }
}
