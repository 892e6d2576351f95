/*
 * All access goes through getInstance, which opens camera_files.db once for each application
 * object. Folder ids become camera folder names through getFolderPath, and every camera path and
 * URL method depends on that lookup. Thumbnails are fetched over HTTP with Util helpers and kept
 * as blobs in the files table, and the last decoded one is also held in memory. Downloaded files
 * are read and removed through MediaStore.
 */
package com.oblatix.sports.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Formatter;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's store of camera files: the SQLite tables files and folders, thumbnails read from the
 * camera, the camera paths and HTTP URLs of originals (X.MP4, X.JPG) and small versions
 * (X_THM.MP4), local download paths and storage space.
 */
public class FileRepository {
    /**
     * Set only by reload, so they follow the external storage root each time the store is
     * recreated.
     */
    public static String downloadDir, clipDir, musicDir, logDirectory, firmwareDir, firmwarePath;
    private static String storagePath;
    private static FileRepository instance;

    private final Context context;
    private final SQLiteDatabase database;
    private final Map<Long, String> folderNames = new HashMap<Long, String>();
    private Bitmap latestThumbnail;

    static {
        // Runs when the class loads, so the static paths are set before the first getInstance
        // call.
        reload();
    }

    /** Recomputes the local folders from the current external storage. */
    public static void reload() {
        storagePath = Environment.getExternalStorageDirectory() + "/Oblatix";
        downloadDir = storagePath + "/download";
        clipDir = storagePath + "/clip";
        musicDir = storagePath + "/music";
        logDirectory = storagePath + "/log";
        firmwareDir = storagePath + "/firmware/";
        // Only the root folder is created; the download, clip, music, log and firmware folders are
        // not made here.
        new File(storagePath).mkdirs();
    }

    /** The store of the running application (a new application, as in each test run, gets its own). */
    public static synchronized FileRepository getInstance() {
        // A stored context that differs from the current application means a new application
        // object, so the folders are recomputed and the database is opened again for it.
        if (instance == null || instance.context != DomorApplication.getInstance()) {
            reload();
            instance = new FileRepository(DomorApplication.getInstance());
        }
        return instance;
    }

    private FileRepository(Context context) {
        this.context = context;
        // onCreate runs only when the database file doesn't exist yet, and the column names it
        // creates must match the queries below.
        database = new SQLiteOpenHelper(context, "camera_files.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table folders (_id integer primary key autoincrement, name text)");
                db.execSQL("create table files (_id integer primary key autoincrement, folder_id integer,"
                        + " file_type integer, file_size integer, file_time integer, file_name text,"
                        + " group_id integer, has_thm_video integer, has_thm_image integer,"
                        + " image_type integer, thum_size integer, duration integer, width integer,"
                        + " height integer, rate integer, tags blob, thumbnails blob)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    // ---- files and folders ----

    /** The files of one folder. */
    public ArrayList<FileItem> getFiles(boolean withTags, boolean withThumbnails, long folderId) {
        ArrayList<FileItem> list = new ArrayList<FileItem>();
        // The column order here must match readFile's indexes 0 to 8.
        Cursor c = database.rawQuery("select _id,file_name,file_type,file_size,file_time,group_id,"
                + "has_thm_video,has_thm_image,thum_size from files where folder_id=?",
                new String[]{String.valueOf(folderId)});
        while (c.moveToNext()) {
            FileItem item = readFile(c);
            item.folderId = folderId;
            list.add(item);
        }
        c.close();
        return list;
    }

    /** A camera file by row id, with its folder id, or null. */
    public FileItem getFile(long id) {
        FileItem item = null;
        // Columns 9 to 13 extend readFile's order. An unknown id leaves the cursor empty, so null
        // is returned.
        Cursor c = database.rawQuery("select _id,file_name,file_type,file_size,file_time,group_id,"
                + "has_thm_video,has_thm_image,thum_size,folder_id,duration,width,height,rate from files"
                + " where _id=?", new String[]{String.valueOf(id)});
        if (c.moveToFirst()) {
            item = readFile(c);
            item.folderId = c.getLong(9);
            item.duration = c.getInt(10);
            item.width = c.getInt(11);
            item.height = c.getInt(12);
            item.rate = c.getInt(13);
        }
        c.close();
        return item;
    }

    /**
     * Reads by position, so every query passed in must select these nine columns first and in this
     * order.
     */
    private static FileItem readFile(Cursor c) {
        FileItem item = new FileItem();
        item.id = c.getLong(0);
        item.name = c.getString(1);
        item.type = c.getInt(2);
        item.size = c.getLong(3);
        item.time = c.getLong(4);
        item.groupId = c.getInt(5);
        item.hasThmVideo = c.getInt(6) != 0;
        item.hasThmImage = c.getInt(7) != 0;
        item.thumSize = c.getLong(8);
        return item;
    }

    public long insertFile(String name, int type, long folderId, long time, int groupId, long size,
            boolean hasThmVideo, long thumSize, boolean hasThmImage) {
        ContentValues values = new ContentValues();
        values.put("file_name", name);
        values.put("file_type", type);
        values.put("folder_id", folderId);
        values.put("file_time", time);
        values.put("group_id", groupId);
        values.put("file_size", size);
        // Booleans are stored as 0 or 1 and read back with != 0.
        values.put("has_thm_video", hasThmVideo ? 1 : 0);
        values.put("thum_size", thumSize);
        values.put("has_thm_image", hasThmImage ? 1 : 0);
        // Returns the new row id, or -1 if the insert failed.
        return database.insert("files", null, values);
    }

    public void deleteFile(long id) {
        database.delete("files", "_id=?", new String[]{String.valueOf(id)});
    }

    public ArrayList<FolderItem> getFolders() {
        ArrayList<FolderItem> list = new ArrayList<FolderItem>();
        Cursor c = database.rawQuery("select _id,name from folders", null);
        while (c.moveToNext()) {
            FolderItem item = new FolderItem();
            item.id = c.getLong(0);
            item.name = c.getString(1);
            list.add(item);
        }
        c.close();
        return list;
    }

    public long insertFolder(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return database.insert("folders", null, values);
    }

    /** Deletes a folder and its files. */
    public void deleteFolder(long id) {
        String[] args = {String.valueOf(id)};
        // Files are removed by folder_id and the folder by _id, both using the same id.
        database.delete("files", "folder_id=?", args);
        database.delete("folders", "_id=?", args);
    }

    /** Keeps the synced folders for the name lookups of paths and URLs. */
    public synchronized void saveFolders(List<FolderItem> folders) {
        // Replaces the whole cache, so folders missing from the list are forgotten until
        // getFolderPath reloads them from the table.
        folderNames.clear();
        for (FolderItem folder : folders) {
            folderNames.put(folder.id, folder.name);
        }
    }

    /** The camera folder name of a folder id ("100OBLATIX"), or "". */
    public synchronized String getFolderPath(long folderId) {
        // A cache miss reloads every folder from the table, not just the one asked for.
        if (!folderNames.containsKey(folderId)) {
            for (FolderItem folder : getFolders()) {
                folderNames.put(folder.id, folder.name);
            }
            if (!folderNames.containsKey(folderId)) {
                // kept as a miss, so an id of no folder (a local file's 0) reads the table once
                folderNames.put(folderId, null);
            }
        }
        String name = folderNames.get(folderId);
        return name == null ? "" : name;
    }

    /** Face/highlight tags of a file: 4 bytes each, big-endian. */
    public int[] getTags(long id) {
        byte[] blob = null;
        Cursor c = database.rawQuery("select tags from files where _id=?", new String[]{String.valueOf(id)});
        if (c.moveToFirst()) {
            blob = c.getBlob(0);
        }
        c.close();
        // Bytes that don't fill a whole tag are dropped, so a 10-byte blob gives 2 tags. A missing
        // row or a null blob gives an empty array.
        int[] tags = new int[blob == null ? 0 : blob.length / 4];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = (int) Util.bytesToLong(blob, i * 4, 4);
        }
        return tags;
    }

    /** Drops every stored file and folder, e.g. after the camera's card was formatted. */
    public static void clearFileList() {
        getInstance().database.delete("files", null, null);
        getInstance().database.delete("folders", null, null);
    }

    /** Drops the stored thumbnails. */
    public static void clearCache() {
        // Only the blobs are cleared; the file and folder rows stay.
        getInstance().database.execSQL("update files set thumbnails=null");
        getInstance().latestThumbnail = null;
    }

    // ---- local files (MediaStore) ----

    /** The MediaStore columns that readLocalFile reads, in its order. */
    public static final String[] LOCAL_COLUMNS = {"_id", "_data", "_display_name", "media_type", "_size",
            "datetaken", "duration"};

    /** Fills item from a MediaStore row of LOCAL_COLUMNS. */
    public static void readLocalFile(Cursor c, FileItem item) {
        item.id = c.getLong(0);
        item.path = c.getString(1);
        item.name = c.getString(2);
        // Any media type other than video, such as an image, becomes 2.
        item.type = c.getInt(3) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? 1 : 2;
        item.size = c.getLong(4);
        item.time = c.getLong(5);
        // MediaStore gives milliseconds, and integer division truncates, so 61500 becomes 61.
        item.duration = (int) (c.getLong(6) / 1000);
    }

    /** A downloaded file by its MediaStore id, or null. */
    public FileItem getLocalFile(long id) {
        FileItem item = null;
        Cursor c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), LOCAL_COLUMNS,
                "_id=?", new String[]{String.valueOf(id)}, null);
        // query may return null, so both the read and the close check for it.
        if (c != null && c.moveToFirst()) {
            item = new FileItem();
            readLocalFile(c, item);
        }
        if (c != null) {
            c.close();
        }
        return item;
    }

    public void removeLocalFile(long id) {
        context.getContentResolver().delete(
                MediaStore.Files.getContentUri("external"), "_id=?", new String[]{String.valueOf(id)});
    }

    // ---- thumbnails from the camera ----

    /**
     * The thumbnail bytes of a camera file: the .THM of a video, or the thumbnail JPEG that the
     * camera stores after a photo's Exif segment. They are also kept in the thumbnails column.
     */
    public byte[] getThumbnailData(GridItem item, boolean refresh) {
        String folder = getFolderPath(item.folderId);
        byte[] data;
        // A video's .THM is fetched only when hasThmImage is set. For a photo, the thumbnail comes
        // from the bytes that Util.readMediaInfo returns as exifBytes.
        if (item.type == 1) {
            data = item.hasThmImage ? Util.readAllBytes(getUrl(folder, item.name + ".THM")) : null;
        } else {
            Util.CameraMediaInfoData info = Util.readMediaInfo(getUrl(folder, item.name + ".JPG"), false);
            data = info == null ? null : info.exifBytes;
        }
        // Only non-empty data overwrites the stored blob, so a failed fetch leaves any earlier
        // thumbnail in the table.
        if (data != null && data.length > 0) {
            ContentValues values = new ContentValues();
            values.put("thumbnails", data);
            database.update("files", values, "_id=?", new String[]{String.valueOf(item.id)});
        }
        return data;
    }

    /** Thumbnail of a photo the camera just took, by its camera path. */
    public Bitmap getPhotoThumbnail(String cameraPath) {
        Util.CameraMediaInfoData info = Util.readMediaInfo(getUrl(cameraPath), false);
        return decodeLatest(info == null ? null : info.exifBytes);
    }

    /** Thumbnail (.THM) of a video the camera just recorded, by its camera path. */
    public Bitmap getVideoThumbnail(String cameraPath) {
        // The path must contain a dot. For example, "/tmp/fuse_d/DCIM/100A/B.MP4" gives the base
        // ".../B", and the URL then ends in "/DCIM/100A/B.THM".
        String base = cameraPath.substring(0, cameraPath.lastIndexOf('.'));
        return decodeLatest(Util.readAllBytes(getUrl(base + ".THM")));
    }

    private Bitmap decodeLatest(byte[] data) {
        if (data != null && data.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // A failed decode keeps the previous thumbnail, so the caller gets a copy of the older
            // one instead.
            if (bitmap != null) {
                latestThumbnail = bitmap;
            }
        }
        return getLatestThumbnail();
    }

    /** A copy of the last thumbnail read from the camera, for the album button (callers recycle it). */
    public Bitmap getLatestThumbnail() {
        Bitmap latest = latestThumbnail;
        // Callers get a copy, so recycling their result leaves the held bitmap intact.
        return latest == null ? null : latest.copy(latest.getConfig(), false);
    }

    // ---- camera paths and URLs ----

    private static String fileName(String name, int type, boolean original) {
        // Photos always end in .JPG, whatever original says. For example, ("A", 1, false) gives
        // "A_THM.MP4" and ("A", 2, false) gives "A.JPG".
        return name + (type == 1 ? (original ? ".MP4" : "_THM.MP4") : ".JPG");
    }

    private static String getUrl(String folder, String file) {
        return "http://" + cameraHost() + "/DCIM/" + folder + "/" + file;
    }

    /** URL of a camera path such as /tmp/fuse_d/DCIM/100OBLATIX/X.JPG. */
    private static String getUrl(String cameraPath) {
        // The camera path must contain "/DCIM/", and everything from there on becomes the URL
        // path.
        return "http://" + cameraHost() + cameraPath.substring(cameraPath.indexOf("/DCIM/"));
    }

    private static String cameraHost() {
        // The default host passed to DeviceUtils.cameraHost depends on whether the phone is on the
        // hotspot Wi-Fi.
        return DeviceUtils.cameraHost(DeviceUtils.isHotspotWifi() ? "192.168.42.1" : "10.15.12.1");
    }

    /** Camera path of a file, as the delete command (1281) takes it. */
    public static String getRemotePath(long folderId, String name, int type, boolean original) {
        // The folder comes from getFolderPath, so an unknown folder id gives an empty folder
        // segment between the slashes.
        return "/tmp/fuse_d/DCIM/" + getInstance().getFolderPath(folderId) + "/" + fileName(name, type, original);
    }

    /** HTTP URL of the original. */
    public static String getFileUrl(String name, long folderId, int type) {
        return getUrl(getInstance().getFolderPath(folderId), fileName(name, type, true));
    }

    /** HTTP URL of the small (CIF) version of a video. */
    public static String getCifUrl(String name, long folderId, int type) {
        return getUrl(getInstance().getFolderPath(folderId), fileName(name, type, false));
    }

    /** Local path that the original is downloaded to. */
    public static String getLargeFilePath(long id, String name, int type, long folderId) {
        // Only name and type shape the path. For example, ("A", type 1) gives downloadDir +
        // "/A.MP4".
        return downloadDir + "/" + fileName(name, type, true);
    }

    /** Local path that the small version is downloaded to; a photo has only its original. */
    public static String getSmallFilePath(long id, String name, int type, long folderId) {
        // For a photo this is the same path as getLargeFilePath, because fileName gives .JPG
        // either way.
        return downloadDir + "/" + fileName(name, type, false);
    }

    public static boolean canDownloadSmall(FileItem item) {
        // Only videos that have a small version qualify, so photos never do.
        return item.type == 1 && item.hasThmVideo;
    }

    /** Bytes to download: the original, or the small version when there is one. */
    public static long getFileSize(FileItem item, boolean large) {
        // For example, a video with size 100 MB, thumSize 8 MB and hasThmVideo set gives 8 MB when
        // large is false. A photo gives size either way.
        return large || !canDownloadSmall(item) ? item.size : item.thumSize;
    }

    // ---- storage ----

    public static String getStoragePath() {
        return storagePath;
    }

    public static long getFreeSpace() {
        // getUsableSpace returns 0 when the path doesn't name an existing partition.
        return new File(storagePath).getUsableSpace();
    }

    public String formatSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }
}
