/*
 * Shows the camera's photos and videos in a grid built from the local file database, and keeps
 * that database in step with the DCIM listing that the camera reports. On creation it builds the
 * grid from the stored rows. It then asks the camera for the DCIM folder list, either
 * synchronously over a direct connection or as a command whose reply arrives in onDataReceived. A
 * background thread reconciles the folders, and then each folder's files, against the database,
 * and it notifies the registered fragment listeners after every folder. The flags finished and
 * syncing and the field fileListing are shared between the UI thread, the reply handler and that
 * thread, and waitObject pairs each awaited command with its reply. Selected items can be deleted
 * on the camera or downloaded at one of two sizes, with storage checks and dialogs before
 * DownloadActivity or the download queue takes over.
 */
package com.oblatix.sports.device;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.oblatix.gallery.app.GalleryAppProvider;
import com.oblatix.gallery.common.BitmapCodec;
import com.oblatix.gallery.data.ImageCacheService;
import com.oblatix.gallery.data.ImageCacheService.CachedImage;
import com.oblatix.gallery.data.ItemKeyEncoder;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.NamedThreadFactory;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.common.WaitObject;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.DownloadManager.DownloadListener;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.data.FolderItem;
import com.oblatix.sports.gallery.BaseFragment;
import com.oblatix.sports.gallery.BaseFragment.FragmentHost;
import com.oblatix.sports.gallery.BaseFragment.FragmentListener;
import com.oblatix.sports.gallery.BaseGridFragment;
import com.oblatix.sports.gallery.DeleteTask;
import com.oblatix.sports.gallery.DeleteTask.DeleteTaskListener;
import com.oblatix.sports.gallery.StickyGridAdapter;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.international.R;
import com.oblatix.sports.social.eventbus.base.CameraFileDeleteEvent;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.ProgressDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;
import com.oblatix.sports.widget.Topbar.TopbarListener;
import com.oblatix.sports.workshop.DownloadActivity;
import com.oblatix.sports.workshop.DownloadActivity.DownloadJob;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相册主界面Activity
 */
public class CameraAlbum extends BaseActivity implements OnClickListener,
        DownloadListener, FragmentHost, TopbarListener{
    private final static String TAG = Logger.getTag(CameraAlbum.class);
    /**
     * Read by syncFolderFiles: while it is true, an empty remote listing leaves the folder's local
     * rows in place. onCreate sets it to false.
     */
    public static boolean isActive = false;

    /**
     * Set in finish(). The sync thread and the listing loops check it before each entry and stop
     * at the next check.
     */
    private volatile boolean finished = false;
    /**
     * False until the first 1282 reply arrives through onDataReceived. That first reply is the
     * DCIM folder list and starts the sync thread; every later 1282 reply is one folder's file
     * list and wakes the thread waiting in loadFolderFiles.
     */
    private volatile boolean listingRequested = false;
    /**
     * Set in onCreate when the device status is normal, and cleared when the sync thread finishes
     * or gives up. While it is set, deleteFiles refuses to run and refreshTopbar shows the
     * progress state.
     */
    private volatile boolean syncing = false;
    /**
     * Static counter for the date header ids handed out by buildGridItems. It is never reset here,
     * so each rebuild gives its dates new, larger ids: the first build after process start with
     * two dates uses 1 and 2, and the next build starts at 3.
     */
    private static volatile int nextGroupId = 1;

    /**
     * Two worker threads, shared by the grid fragment and by DeleteTask. Created in onCreate and
     * shut down in onDestroy.
     */
    private ThreadPoolExecutor decoderExecutor = null;
    /**
     * Single-thread pool handed to the grid fragment together with decoderExecutor.
     */
    private ThreadPoolExecutor createThumbsExecutor;

    /**
     * Database from FileRepository, used directly by loadThumbnailFromDb to read stored thumbnail
     * blobs.
     */
    private SQLiteDatabase database = null;
    /**
     * Queue for single-file downloads started by downloadFile. It reports back through onProgress,
     * onError and onCancelled on this activity.
     */
    private DownloadManager downloadQueue = null;
    /**
     * Kept so that startSyncThread can refuse to start a second sync while one is still alive.
     */
    private volatile Thread syncThread = null;
    private View btnBottomLeft;
    private View btnBottomRight;
    private View bottomBar;
    private Topbar topbar;

    /**
     * Holds the last listing received from the camera, either the DCIM folder list or one folder's
     * file list. onDataReceived, requestListing or the sync thread writes it, and the sync thread
     * reads it right after the matching request or wait.
     */
    private volatile JSONArray fileListing = null;

    private BaseGridFragment gridFragment;
    /**
     * The fragment last reported through onFragmentAttached. The bottom buttons, the topbar
     * clicks, the back press and download preparation all forward to it.
     */
    BaseFragment currentFragment;
    /**
     * Thumbnail cache obtained from the application. Entries are keyed by getItemKey and checked
     * against the item's time and size.
     */
    private ImageCacheService imageCache;
    /**
     * Progress dialog of the download started from downloadFile. onProgress and onError only touch
     * it while it is showing.
     */
    private ProgressDialog downloadDialog;

    /**
     * Totals and flags for a selection. collectDownloadSize fills them, and confirmDownload and
     * prepareDownloadWithChoice read them to pick the size, check storage and choose which dialog
     * to show.
     */
    public static class MediaFileSize {
        public long smallFileSize = 0;// 普通文件
        public long largeFileSize = 0;// 高清视频文件
        public boolean hasLargeVideo = false;// 高清视频
        public boolean hasNoThumbVideo = false;// 没有生成缩略图的视频
    }

    /** 按时间倒序排序，时间相同时按文件名倒序 */
    private Comparator<FileItem> fileComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            return compareFileItems(lhs, rhs);
        }

        // Returns a positive number when rhs should come first, that is, when rhs is newer. For
        // example, rhs time 2000 and lhs time 1000 give b = 1000 and flag 1, so the newer item
        // sorts ahead. Taking the sign of the long difference, instead of casting it to int, keeps
        // large gaps from overflowing.
        private int compareFileItems(FileItem lhs, FileItem rhs) {
            int flag = 0;
            // The same object compares as equal without reading its fields.
            if (rhs != lhs) {
                if (rhs.time - lhs.time == 0) {
                    flag = rhs.name.compareTo(lhs.name);
                } else {
                    long b = rhs.time - lhs.time;
                    if (b != 0) {
                        flag = (b > 0 ? 1 : -1);
                    }
                }
            }
            return flag;
        }
    };

    /**
     * Folders sort by descending name, so "101OBLATIX" comes before "100OBLATIX".
     */
    private Comparator<FolderItem> folderComparator = new Comparator<FolderItem>() {
        @Override
        public int compare(FolderItem lhs, FolderItem rhs) {
            return compareFolderItems(lhs, rhs);
        }

        private int compareFolderItems(FolderItem lhs, FolderItem rhs) {
            // Plain string order, reversed. This matches numeric order because accepted folder
            // names all start with three digits.
            return rhs.name.compareTo(lhs.name);
        }
    };

    /**
     * Blocks the sync thread, and sendDownloadCommand, until onDataReceived signals that the
     * awaited 1282 or 1281 reply has arrived.
     */
    private WaitObject waitObject = new WaitObject();
    /**
     * Listeners told about data changes by onFragmentChanged. addListener keeps each instance at
     * most once.
     */
    private ArrayList<FragmentListener> fragmentCallbacks = new ArrayList<FragmentListener>();

    /**
     * The same key is used when reading the cache (loadCachedThumbnail, requestThumbnail) and when
     * writing it (requestThumbnail), so an entry is found again only for the same item id.
     */
    private String getItemKey(GridItem item) {
        return ItemKeyEncoder.ITEM_KEY.getChild(item.id).toString();
    }

    /**
     * 加载每一个文件夹内的所有文件
     *
     * @param item
     * @throws JSONException
     */
    private void loadFolderFiles(FolderItem item) throws JSONException {
        // Runs on the sync thread. It gets one folder's listing, either with a blocking request on
        // a direct connection or by sending the command and waiting until onDataReceived stores
        // the reply in fileListing and signals. It then merges the camera's per-file entries into
        // one FileItem per base name and passes them to removeUnsyncedFiles and syncFolderFiles.
        try {
            if (app.deviceClient.isDirectConnected()) {
                fileListing = requestListing("/tmp/fuse_d/DCIM/" + item.name);
            } else {
                sendListRequest("/tmp/fuse_d/DCIM/" + item.name);// 同步文件
                // If the wait ends without a signal, the folder is skipped and its database rows
                // are left as they are.
                if (!waitObject.waitFor(-1)) {// 等待加载文件
                    return;
                }
            }
            // Keyed by the part of a file name before the first '_' or '.', so a clip, its
            // thumbnail image and its low-quality copy all fold into one entry.
            HashMap<String, FileItem> fileItems = new HashMap<String, FileItem>();
            String name, timeStr, bsStr[], indexKey;
            long size;
            FileItem fileItem;
            String pattern = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            if (fileListing != null) {
                // Each entry is a single-key object whose value holds a time string and a size
                // separated by ';'. The time is parsed only when it matches the yyyy-MM-dd
                // HH:mm:ss pattern.
                for (int i = 0, l = fileListing.length(); i < l; i++) {
                    if (finished)
                        return;
                    JSONObject jObject = fileListing.getJSONObject(i);
                    Iterator<String> it = jObject.keys();
                    if (it.hasNext()) {
                        name = it.next().toString();
                        bsStr = jObject.getString(name).split(";");
                        timeStr = bsStr[0];
                        // Every character other than a digit or '-' is stripped from the size text
                        // before parsing, so units or spaces around the number do not matter.
                        size = Long.parseLong(Pattern.compile("[^-0-9]").matcher(bsStr[1])
                                .replaceAll("").trim());
                        // A negative size is read as an unsigned 32-bit value: -1 becomes
                        // 4294967295, and -2147483648 becomes 2147483648.
                        if (size < 0) {
                            size += 4294967296L;
                        }

                        // The order of these tests matters. A name ending in '_THM.MP4' also ends
                        // in '.MP4', so the thumbnail-video case must be tested before the plain
                        // MP4 case.
                        if (name.endsWith(".THM")) {// 普通文件缩略图
                            indexKey = name.split("[_.]")[0];
                            fileItem = fileItems.get(indexKey);
                            if (fileItem == null) {
                                fileItem = new FileItem();
                                fileItem.name = indexKey;
                                // Type 1 is the type the download code treats as a video. An entry
                                // created from a thumbnail gets its time and size only when the
                                // main MP4 line is seen; if its size stays non-positive,
                                // removeUnsyncedFiles drops it.
                                fileItem.type = 1;
                                fileItems.put(fileItem.name, fileItem);
                            }
                            fileItem.hasThmImage = true;
                        } else if (name.endsWith("_THM.MP4")) {// 低清视频
                            indexKey = name.split("[_.]")[0];
                            fileItem = fileItems.get(indexKey);
                            if (fileItem == null) {
                                fileItem = new FileItem();
                                fileItem.name = indexKey;
                                fileItem.type = 1;
                                fileItems.put(fileItem.name, fileItem);
                            }
                            // The low-quality copy's size goes into thumSize, so that size keeps
                            // the main file's size.
                            fileItem.thumSize = size;
                            fileItem.hasThmVideo = true;
                        } else if (name.endsWith(".JPG")) {// 图片
                            indexKey = name.split("[_.]")[0];
                            // Photo keys must be exactly 8 characters long; any other photo is
                            // ignored.
                            if (TextUtils.isEmpty(indexKey) || indexKey.length() != 8) {
                                continue;
                            }
                            fileItem = fileItems.get(indexKey);
                            if (fileItem == null) {
                                fileItem = new FileItem();
                                fileItem.name = indexKey;
                                fileItem.type = 2;
                                // Tested before the general 'E' case, because EZVZ keys also start
                                // with E.
                                if (indexKey.startsWith("EZVZ")) {// 没有相册分组id，使用默认值0
                                    fileItem.groupId = 0;
                                } else if (indexKey.startsWith("E")) {
                                    String groupId = indexKey.replace("E", "");
                                    if (!TextUtils.isEmpty(groupId) && groupId.matches("\\d+")) {
                                        fileItem.groupId = Integer.parseInt(groupId.substring(0, 3));
                                        if (fileItem.groupId <= 0) {// 过滤无效id
                                            continue;
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                fileItems.put(fileItem.name, fileItem);
                            }
                            try {
                                // An unparsable time is ignored, and the item keeps the time it
                                // already had.
                                fileItem.time = format.parse(timeStr).getTime();
                            } catch (Exception e) {
                            }
                            fileItem.size = size;
                        } else if (name.endsWith(".MP4")) {
                            indexKey = name.split("[_.]")[0];
                            fileItem = fileItems.get(indexKey);
                            if (fileItem == null) {
                                fileItem = new FileItem();
                                fileItem.name = indexKey;
                                fileItem.type = 1;
                                fileItems.put(fileItem.name, fileItem);
                            }
                            try {
                                fileItem.time = format.parse(timeStr).getTime();
                            } catch (Exception e) {
                            }
                            fileItem.size = size;
                        }
                    }
                }
            }

            // Runs only after the whole listing has been read, so an entry whose size arrives on a
            // later line is not dropped too early.
            removeUnsyncedFiles(fileItems);
            syncFolderFiles(fileItems,item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除大小无效的同步文件
     *
     * @param fileItems
     */
    private void removeUnsyncedFiles(HashMap<String, FileItem> fileItems) {
        // Drops entries whose size is not positive, such as a thumbnail with no matching main
        // file. Keys are collected first and removed afterwards, because removing from a HashMap
        // while iterating its entry set would throw ConcurrentModificationException.
        if (fileItems == null || fileItems.size() == 0) {
            return;
        }
        ArrayList<String> arrayList = new ArrayList<String>();
        for (Map.Entry<String, FileItem> entry : fileItems.entrySet()) {
            String key = entry.getKey();
            FileItem fi = entry.getValue();
            if (fi != null && fi.size <= 0) {
                arrayList.add(key);
            }
        }
        for (String key : arrayList) {
            fileItems.remove(key);
        }
    }

    /**
     * 同步文件
     *
     * @param fileItems
     * @param folderItem
     */
    private void syncFolderFiles(HashMap<String, FileItem> fileItems, FolderItem folderItem) {
        // Reconciles the database rows of one folder with the entries parsed from the camera,
        // matching them by base name. A row whose time and both thumbnail flags are unchanged is
        // kept, and its entry is removed from the map. Changed or vanished rows are deleted, and
        // whatever is left in the map is inserted as a new row with this folder's id.
        FileRepository instance = FileRepository.getInstance();
        if (instance == null)
            return;
        // 查询当前文件夹中本地数据库文件
        ArrayList<FileItem> libFileItems = instance.getFiles(false, false,
                folderItem.id);
        // 所有文件：需要先删除掉本地数据库中不存在的文件，然后在加入远程被遗漏的文件
        if (fileItems != null && fileItems.size() > 0) {
            Logger.debug(TAG, "file count = " + fileItems.size());
            // 本地数据库中有文件
            if (libFileItems != null && libFileItems.size() > 0) {
                // 排除本地数据库中多余的文件
                FileItem localFileItem;
                FileItem remoteFileItem;
                // Walks backwards so that libFileItems.remove(i) does not shift entries that are
                // still to be visited.
                for (int i = libFileItems.size() - 1; i >= 0; i--) {
                    localFileItem = libFileItems.get(i);
                    remoteFileItem = fileItems.get(localFileItem.name);
                    if (remoteFileItem == null) {// 排除：本地有，远程没有
                        instance.deleteFile(localFileItem.id);
                        libFileItems.remove(i);
                        localFileItem.recycle();
                    } else {
                        // 排除：本地文件和远程文件特征完全相同，就认为根本就是同一个文件
                        if (remoteFileItem.time == localFileItem.time
                                && remoteFileItem.hasThmVideo == localFileItem.hasThmVideo
                                && remoteFileItem.hasThmImage == localFileItem.hasThmImage) {
                            fileItems.remove(localFileItem.name);// 移除继续同步本地已经存在
                        } else {
                            instance.deleteFile(localFileItem.id);// 远程和本地特征不同，删除掉本地的，添加远程的
                            libFileItems.remove(i);
                            localFileItem.recycle();
                        }
                    }
                }
                // 遗漏：本地没有，远程有，需要同步追加
                if (fileItems.size() > 0) {
                    for (String fileName : fileItems.keySet()) {
                        remoteFileItem = fileItems.get(fileName);
                        remoteFileItem.folderId = folderItem.id;
                        // The returned row id is written back onto the item.
                        long fi = instance.insertFile(remoteFileItem.name, remoteFileItem.type,
                                folderItem.id,
                                remoteFileItem.time, remoteFileItem.groupId, remoteFileItem.size,
                                remoteFileItem.hasThmVideo, remoteFileItem.thumSize,
                                remoteFileItem.hasThmImage);
                        remoteFileItem.id = fi;
                        libFileItems.add(remoteFileItem);
                    }
                }
            } else {// 本地数据库中没有文件
                for (String fileName : fileItems.keySet()) {
                    FileItem remoteFileItem = fileItems.get(fileName);
                    remoteFileItem.folderId = folderItem.id;
                    // 添加所有本地没有的文件到列表显示
                    remoteFileItem.id = instance.insertFile(remoteFileItem.name, remoteFileItem.type, folderItem.id,
                            remoteFileItem.time, remoteFileItem.groupId, remoteFileItem.size,
                            remoteFileItem.hasThmVideo, remoteFileItem.thumSize, remoteFileItem.hasThmImage);
                    // Only rows that got a positive id are added to the local list.
                    if (remoteFileItem.id > 0) {
                        libFileItems.add(remoteFileItem);
                    }
                }
            }
        } else {
            // 已将远程文件全部删除，删除掉全部本地文件；正在使用时不删除
            if (libFileItems == null || libFileItems.size() <= 0 || isActive) {
                return;
            }
            // Reached only when the camera reported no usable files for this folder and isActive
            // is false; every local row of the folder is then deleted.
            FileItem localFileItem;
            // 删除本地数据库文件
            for (int i = libFileItems.size() - 1; i >= 0; i--) {
                localFileItem = libFileItems.get(i);
                instance.deleteFile(localFileItem.id);
                libFileItems.remove(i);
                localFileItem.recycle();
            }
        }
        // 按时间和文件名排序
        Collections.sort(libFileItems, fileComparator);
        // 释放文件映射表和列表对象
        fileItems.clear();
        libFileItems.clear();
    }

    /**
     * 同步文件夹
     *
     * @param folderItems
     * @throws JSONException
     */
    private void syncFolders(TreeMap<String, FolderItem> folderItems) throws JSONException {
        // Runs on the sync thread. It deletes the folders the camera no longer reports, inserts
        // the new ones, saves the list, then loads each folder's files in descending name order
        // and notifies the listeners after each folder. Every exit clears syncing. Exits with
        // nothing to sync disable the topbar's right item through updateLoadingState(false), while
        // the normal exit and the finished exit post resetTopbar.
        FileRepository instance = FileRepository.getInstance();
        if (instance == null) {
            syncing = false;
            updateLoadingState(false);
            onFragmentChanged(null, true);
            return;
        }
        ArrayList<FolderItem> libFolderItems = instance.getFolders();
        // 文件夹：先剔除远程不存在的文件夹，然后再加入全部不存在的文件夹
        if (folderItems != null && folderItems.size() > 0) {
            // 本地数据库中有文件夹查询所有文件夹
            if (libFolderItems != null && libFolderItems.size() > 0) {
                FolderItem folderItem;
                FolderItem remoteItem;
                // 当前文件夹
                for (int i = libFolderItems.size() - 1; i >= 0; i--) {
                    folderItem = libFolderItems.get(i);
                    remoteItem = folderItems.get(folderItem.name);
                    // 删除远程不存在的文件夹，和其下属的所有文件
                    if (remoteItem == null) {// 排除：本地有，远程无
                        instance.deleteFolder(folderItem.id);
                        libFolderItems.remove(i);
                    } else {
                        // Removing each matched name from the map leaves only the folders that are
                        // new on the camera for the insert loop below.
                        folderItems.remove(remoteItem.name);
                    }
                }
                if (folderItems.size() > 0) {// 遗漏：本地无，远程有
                    for (String fileName : folderItems.keySet()) {
                        remoteItem = folderItems.get(fileName);
                        long fi = instance.insertFolder(remoteItem.name);
                        remoteItem.id = fi;
                        libFolderItems.add(remoteItem);
                    }
                }
            } else {
                // 本地无，远程有，添加所有文件夹
                for (String fileName : folderItems.keySet()) {
                    FolderItem remoteItem = folderItems.get(fileName);
                    long fi = instance.insertFolder(remoteItem.name);
                    remoteItem.id = fi;
                    libFolderItems.add(remoteItem);
                }
            }
        } else {
            // 删除全部本次文件夹数据
            if (libFolderItems != null && libFolderItems.size() > 0) {
                for (int i = libFolderItems.size() - 1; i >= 0; i--) {
                    instance.deleteFolder(libFolderItems.get(i).id);
                    libFolderItems.remove(i);
                }
            } else {
                syncing = false;
                updateLoadingState(false);
                onFragmentChanged(null, true);
                return;
            }
        }
        instance.saveFolders(libFolderItems);
        if (libFolderItems.size() > 0) {
            // 排序文件夹，最新的在最上
            Collections.sort(libFolderItems, folderComparator);
            // For example, folders 100OBLATIX and 101OBLATIX are processed as 101 first, then 100.
            // Listeners are notified after each folder with resetSelection false, so the grid
            // refreshes without losing the selection.
            for (FolderItem item : libFolderItems) {
                if (finished) {
                    syncing = false;
                    postResetTopbar();
                    return;
                }
                loadFolderFiles(item);
                onFragmentChanged(null, false);
            }
        } else {
            onFragmentChanged(null, true);
            syncing = false;
            updateLoadingState(false);
            return;
        }
        syncing = false;
        postResetTopbar();
    }

    /**
     * 检查当前存储空间是否足够下载
     * @param largeFileSize
     * @param size
     * @return
     */
    private boolean confirmDownload(final boolean largeFileSize, MediaFileSize size) {
        // Returns false when the chosen size totals zero or when Util.checkStorageSpace rejects
        // it. Otherwise it either shows the no-thumbnail-video dialog (small download only) or
        // starts DownloadActivity at once, and returns true in both cases. The chosen size is
        // passed to DownloadActivity as IS_DOWNLOAD_LARGEFILE.
        final  boolean isDownload = (largeFileSize ? size.largeFileSize : size.smallFileSize) > 0;
        boolean confirmed = true;
        if (!isDownload) {
            confirmed = false;
        } else {
            if (!Util.checkStorageSpace(this, ((largeFileSize ? size.largeFileSize
                    : size.smallFileSize)))) {
                confirmed = false;
            } else if (size.hasNoThumbVideo && !largeFileSize) {
                DialogHelper.showDialog(this, getString(R.string.has_no_thum_video),
                        getString(R.string.cancel), getString(R.string.skip), true, true, null,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Button id 0 removes every type 1 item without a thumbnail video
                                // from the shared download list, and starts DownloadActivity only
                                // if items remain. Button id 1 just closes the dialog.
                                switch (v.getId()) {
	                                case 0:
	                                    DialogHelper.dismissDialog(CameraAlbum.this);
	                                    // 剔除没有缩略视频的视频
	                                    if (app.downloadData.fileItems.size() > 0) {
	                                        // Walks backwards so that a removal does not skip the
	                                        // next item.
	                                        for (int i = app.downloadData.fileItems.size() - 1; i >= 0; i--) {
	                                            if (!app.downloadData.fileItems.get(i).hasThmVideo
	                                                    && app.downloadData.fileItems.get(i).type == 1) {
	                                                app.downloadData.fileItems.remove(i);
	                                            }
	                                        }
	                                    }
	                                    // 还有剩下的文件时开始下载
	                                    if (app.downloadData.fileItems.size() > 0) {
	                                        Intent intent = new Intent(CameraAlbum.this,
	                                                DownloadActivity.class);
	                                        intent.putExtra("IS_DOWNLOAD_LARGEFILE", largeFileSize);
	                                        startActivity(intent);
	                                    }
	                                    break;
	                                case 1:
	                                    DialogHelper.dismissDialog(CameraAlbum.this);
	                                    break;
                                }
                            }
                        });
            } else {
                Intent intent = new Intent(CameraAlbum.this, DownloadActivity.class);
                intent.putExtra("IS_DOWNLOAD_LARGEFILE", largeFileSize);
                startActivity(intent);
            }
        }
        return confirmed;
    }

    private Bitmap loadCachedThumbnail(GridItem item) {
        Bitmap bitmap = null;

        // Reads from the cache only: returns null on a cache miss and never creates a thumbnail.
        String itemKey = getItemKey(item);
        CachedImage image = imageCache.getImageData(itemKey, 2, item.time,
                item.size);
        if (image != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel, half of what ARGB_8888 needs.
            options.inPreferredConfig = Config.RGB_565;
            // The cached bytes start at image.offset, so the decoded length is the array length
            // minus that offset.
            bitmap = BitmapFactory.decodeByteArray(image.data, image.offset,
                    image.data.length - image.offset, options);
        }

        return bitmap;
    }

    /**
     * Sums both download sizes of the selection using FileRepository.getFileSize. When addToQueue
     * is set, it also appends each item to the application's shared download list. For example,
     * two items of 10 and 30 bytes at the large size and 4 and 6 bytes at the small size give
     * largeFileSize 40 and smallFileSize 10.
     */
    private MediaFileSize collectDownloadSize(LongSparseArray<GridItem> selectedItems, boolean addToQueue) {
        DomorApplication application = (DomorApplication) getApplication();
        MediaFileSize size = new MediaFileSize();
        FileItem fileItem;
        int itemCount = selectedItems.size();
        for (int i = 0; i < itemCount; i++) {
            fileItem = selectedItems.valueAt(i);
            size.largeFileSize += FileRepository.getFileSize(fileItem, true);
            size.smallFileSize += FileRepository.getFileSize(fileItem, false);
            if (addToQueue) {
                application.downloadData.fileItems.add(fileItem);
            }
            // A type 1 item without a low-quality copy sets hasNoThumbVideo, which makes
            // confirmDownload ask before a small download.
            if (fileItem.type == 1 && !fileItem.hasThmVideo) {
                size.hasNoThumbVideo = true;
            }
            if (fileItem.height > 1080 || fileItem.rate > 60) {// 高度超过1080或帧率超过60视为大视频
                size.hasLargeVideo = true;
            }
        }
        return size;
    }

    /**
     * Returns the rows of one group inside one folder as a flat list, ordered by file name. The
     * column indexes read below follow the order of the select list.
     */
    private List<GridItem> queryFiles(int groupId,int folderId) {
        Cursor cursor = null;
        FileRepository instance = FileRepository.getInstance();
        SQLiteDatabase db = instance.getDatabase();
        List<GridItem> fileList = new ArrayList<GridItem>();
        if (db != null) {
            try {
                StringBuilder fileBuilder = new StringBuilder();
                fileBuilder.append("select _id,folder_id,");
                fileBuilder.append("file_type,file_size,");
                fileBuilder.append("file_time,file_name,");
                fileBuilder.append("group_id,has_thm_video,");
                fileBuilder.append("has_thm_image,image_type,");
                fileBuilder.append("thum_size,duration,width,height,rate ");
                fileBuilder.append("from files ");
                // groupId and folderId are ints, so they go into the SQL text as plain numbers.
                fileBuilder.append("where group_id=").append(groupId).append(" and folder_id=").append(folderId);
                fileBuilder.append(" order by file_name ");
                cursor = db.rawQuery(fileBuilder.toString(), null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        GridItem fileItem = new GridItem();
                        fileItem.id = cursor.getLong(0);
                        fileItem.folderId = cursor.getInt(1);
                        fileItem.type = cursor.getInt(2);
                        fileItem.size = cursor.getLong(3);
                        fileItem.time = cursor.getLong(4);
                        fileItem.name = cursor.getString(5);
                        fileItem.groupId = 0;
                        fileItem.hasThmVideo = cursor.getInt(7) != 0;
                        fileItem.hasThmImage = cursor.getInt(8) != 0;
                        fileItem.imageType = cursor.getInt(9);
                        fileItem.thumSize = cursor.getLong(10);
                        fileItem.duration = cursor.getInt(11);
                        fileItem.width = cursor.getInt(12);
                        fileItem.height = cursor.getInt(13);
                        fileItem.rate = cursor.getInt(14);
                        fileList.add(fileItem);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return fileList;
    }

    /** 向设备发送列目录命令 */
    private void sendListRequest(String path) {
        // Sends the folder-listing command 1282 for path without waiting; the reply reaches
        // onDataReceived.
        try {
            JSONObject cmdObject = new JSONObject();
            cmdObject.put("msg_id", 1282);
            cmdObject.put("param", path);
            cmdObject.put("detail", "");
            sendToDevice(cmdObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the thumbnails blob of the item's row and decodes it. Returns null when the row or the
     * blob is missing.
     */
    private Bitmap loadThumbnailFromDb(GridItem item) {
        Bitmap bitmap = null;
        String sql = new StringBuilder().append("select thumbnails from files where _id=")
                .append(item.id).toString();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    byte[] thumbnails = cursor.getBlob(0);
                    if (thumbnails != null) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // A bounds-only pass fills outWidth and outHeight without allocating
                        // pixels.
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(thumbnails, 0, thumbnails.length, opts);

                        opts.inJustDecodeBounds = false;
                        opts.inPreferredConfig = Config.RGB_565;
                        opts.inSampleSize = (opts.outWidth > opts.outHeight ? opts.outHeight
                                : opts.outWidth) / 320;
                        bitmap = BitmapFactory.decodeByteArray(thumbnails, 0, thumbnails.length);
                    }
                }
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return bitmap;
    }

    /**
     * Blocking counterpart of sendListRequest, used on direct connections. It waits with timeout
     * -1 and returns the reply's listing array, or null when there is no reply or no listing key
     * (getJSONArray then throws, and the exception is caught).
     */
    private JSONArray requestListing(String path) {
        JSONArray listing = null;
        try {
            JSONObject cmdObject = new JSONObject();
            cmdObject.put("msg_id", 1282);
            cmdObject.put("param", path);
            cmdObject.put("detail", "");

            JSONObject resultObject = app.deviceClient.sendSync(cmdObject, -1);
            if (resultObject != null) {
                listing = resultObject.getJSONArray("listing");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listing;
    }

    /**
     * 切换到主线程更新loading状态
     *
     * @param loading
     */
    private void updateLoadingState(final boolean loading) {
        // Posted to the UI thread because the sync thread calls it. The flag is passed on to
        // applyTopbarState.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyTopbarState(loading);
            }
        });
    }


    /**
     * 查询所有文件
     */
    private List<GridItem> queryAllFiles() {
        // Reads every file row. Unlike queryFiles, it keeps the stored group id and also counts
        // tags.
        Cursor cursor = null;
        FileRepository instance = FileRepository.getInstance();
        SQLiteDatabase db = instance.getDatabase();
        List<GridItem> fileList = new ArrayList<GridItem>();
        if (db != null) {
            try {
                String sql = "select _id,folder_id,file_type,file_size,file_time,file_name,"
                        + "group_id,has_thm_video,has_thm_image,image_type,thum_size,duration,width,height,rate,tags from files ";
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        GridItem fileItem = new GridItem();
                        fileItem.id = cursor.getLong(0);
                        fileItem.folderId = cursor.getInt(1);
                        fileItem.type = cursor.getInt(2);
                        fileItem.size = cursor.getLong(3);
                        fileItem.time = cursor.getLong(4);
                        fileItem.name = cursor.getString(5);
                        fileItem.groupId = cursor.getInt(6);
                        fileItem.hasThmVideo = cursor.getInt(7) != 0;
                        fileItem.hasThmImage = cursor.getInt(8) != 0;
                        fileItem.imageType = cursor.getInt(9);
                        fileItem.thumSize = cursor.getLong(10);
                        fileItem.duration = cursor.getInt(11);
                        fileItem.width = cursor.getInt(12);
                        fileItem.height = cursor.getInt(13);
                        fileItem.rate = cursor.getInt(14);
                        byte[] blob = cursor.getBlob(15);
                        // A 12-byte tags blob gives 3 tags; a null blob gives 0.
                        fileItem.tagCount = blob == null ? 0 : (blob.length / 4);// 每个int占4个字节
                        fileList.add(fileItem);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return fileList;
    }

    /**
     * 创建grid需要显示的数据
     */
    private List<GridItem> buildGridItems() {
        // 查询SQLite数据库文件
        List<GridItem> fileList = queryAllFiles();
        // 没有文件时退出
        if (fileList == null || fileList.size() == 0) {
            return null;
        }

        // Builds the main grid: files newest first, each given a date header id, with files that
        // share a positive group id within one folder collapsed into the first one shown. Returns
        // null, not an empty list, when the database has no files.
        List<GridItem> gridList = new ArrayList<GridItem>();
        Collections.sort(fileList, fileComparator);

        Map<String, Integer> datePositions = new HashMap<String, Integer>();
        Map<String, GridItem> facePositions = new HashMap<String, GridItem>();
        /*
         * 按日期分组；同一文件夹中分组id相同的文件只显示第一个，其余只计数
         */
        GridItem fitem = null;
        // For example, three files of group 12 in folder 5 produce one grid item, marked grouped,
        // whose itemCount is raised three times in total. A file with group 0 is never collapsed,
        // because the collapse check requires groupId > 0.
        for (GridItem item : fileList) {
            Date date = new Date(item.time);
            item.dateText = StickyGridAdapter.DATE_FORMAT.format(date);

            // 有分组id
            final String key = item.folderId + "_" + item.groupId;
            fitem = facePositions.get(key);
            if (fitem != null && item.groupId > 0) {
                fitem.itemCount++;
                continue;
            }

            // 按日期分组
            if (!datePositions.containsKey(item.dateText)) {
                // The first file of each date text takes the next global id, and later files with
                // that date reuse it, so all files of one day share one sticky header.
                item.headerId = nextGroupId;
                datePositions.put(item.dateText, nextGroupId);
                nextGroupId++;
            } else {
                item.headerId = datePositions.get(item.dateText);
            }

            gridList.add(item);

            // 有分组id
            if (item.groupId > 0) {
                facePositions.put(key, item);
                item.grouped = true;
                item.itemCount++;
            }
        }

        facePositions.clear();
        datePositions.clear();
        return gridList;
    }

    /**
     * 开始同步文件夹
     *
     * @throws JSONException
     */
    private void startSyncThread() throws JSONException {
        // Only one sync thread runs at a time; a call while one is alive does nothing.
        if (syncThread != null && syncThread.isAlive())
            return;
        syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取所有文件夹
                    if (app.deviceClient.isDirectConnected()) {
                        // On a direct connection the folder list is fetched here, blocking with
                        // timeout -1. Otherwise fileListing already holds the folder list that
                        // onDataReceived stored before starting this thread.
                        JSONObject jsonObject = app.deviceClient.sendCommandSync(1282,
                                "/tmp/fuse_d/DCIM/", null, null, -1);
                        if (jsonObject == null) {
                            // With no reply, the thread gives up without touching the database.
                            syncing = false;
                            return;
                        }
                        syncing = true;
                        fileListing = jsonObject.optJSONArray("listing");
                    }
                    // A TreeMap keyed by folder name, so a name listed twice is kept only once.
                    TreeMap<String, FolderItem> folderItems = new TreeMap<String, FolderItem>();
                    if (fileListing != null) {
                        String fileName;

                        for (int i = 0, l = fileListing.length(); i < l; i++) {
                            if (finished) {
                                syncing = false;
                                return;
                            }
                            JSONObject jObject = fileListing.getJSONObject(i);
                            Iterator<String> it = jObject.keys();
                            if (it.hasNext()) {
                                fileName = it.next().toString();

                                // Folder names must end in "OBLATIX", start with three digits and be
                                // exactly 10 characters long, such as "100OBLATIX". The suffix test
                                // guarantees at least 5 characters, so substring(0, 3) cannot
                                // throw.
                                if (fileName.endsWith("OBLATIX") && fileName.substring(0, 3).matches("\\d+")) {
                                    if (fileName.length() == 10) {
                                        FolderItem fItem = new FolderItem();
                                        fItem.name = fileName;
                                        folderItems.put(fItem.name, fItem);
                                    }
                                }

                            }
                        }
                    }
                    // 同步文件夹
                    syncFolders(folderItems);
                } catch (JSONException e) {
                    // A malformed listing ends the sync and disables the topbar's right item.
                    syncing = false;
                    updateLoadingState(false);
                }
            }
        }, "syncFileThread");
        syncThread.start();
    }

    /**
     * 通知主线程重置Topbar样式
     */
    private void postResetTopbar() {
        // Posted because the sync thread calls it and the topbar must be changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetTopbar();
            }
        });
    }


    /**
     * @param msgId
     * @param param
     * @param detail
     * @param timeout
     * @return
     */
    public int sendDownloadCommand(int msgId, String param, String detail, int timeout) {
        // Sends a command and blocks for up to timeout until onDataReceived signals. It returns
        // the result code that onDataReceived stored, or -1 if no signal came in time.
        // onDataReceived does not signal a non-zero reply, so the caller then also gets -1 after
        // the timeout.
        sendCommand(msgId, param, detail);
        boolean signalled = waitObject.waitFor(timeout);
        int result = lastResult;
        if (!signalled) {
            result = -1;
        }
        return result;
    }

    @Override
    public Bitmap loadThumbnail(GridItem item, boolean autoCreate) {
        // The autoCreate flag is not used; only the cache is consulted.
        return loadCachedThumbnail(item);
    }

    @Override
    public List<GridItem> getItems(int groupId,int folderId) {
        List<GridItem> fileItemList;
        // A positive group id asks for the members of that group; otherwise the grouped main grid
        // is rebuilt from the database.
        if (groupId > 0) {
            fileItemList = queryFiles(groupId,folderId);
        } else {
            fileItemList = buildGridItems();
        }
        return fileItemList;
    }

    public void setTopbarRightTextColors(ColorStateList colors) {
        topbar.setRightTextColor(colors);
    }

    public void deleteFiles(LongSparseArray<GridItem> itemList, String title) {
        // 系统处于同步相册状态，弹出Toast提示
        if (isSyncing()) {
            ToastUtil.show(this,getString(R.string.file_sync_not_delete));
            return;
        }
        // Each item is removed from the database first, then from the camera with command 1281 on
        // its remote path, waiting up to 2000 ms. An item counts as deleted only when the camera
        // answers rval 0. When all items are done, the selection is reset and the listeners
        // refresh on the UI thread.
        DeleteTask task = new DeleteTask(this, decoderExecutor, new DeleteTaskListener() {
            @Override
            public void onComplete(int position, int total) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentFragment.resetSelection();
                        onFragmentChanged(currentFragment, true);
                    }
                });
            }

            @Override
            public boolean deleteItem(GridItem item) {
                boolean deleted = false;
                FileRepository.getInstance().deleteFile(item.id);
                String path = FileRepository.getRemotePath(item.folderId, item.name,
                        item.type, true);
                int rval = -1;
                // Direct connections get the reply synchronously. Otherwise sendDownloadCommand
                // waits on waitObject for the reply that onDataReceived signals.
                if (app.deviceClient.isDirectConnected()) {
                    JSONObject resultObject = app.deviceClient.sendCommandSync(1281, path, null, null, 2000);
                    if (resultObject != null) {
                        rval = resultObject.optInt("rval");
                    }
                } else {
                    rval = sendDownloadCommand(1281, path, null, 2000);
                }

                if (rval == 0) {
                    deleted = true;
                }


                return deleted;
            }
        }, itemList);
        task.start(title);
    }




    /**
     * Downloads one file at the chosen size through downloadQueue, with a progress dialog. A local
     * file whose length already equals the expected size is reported as existing and is not
     * fetched again. When the storage check fails, the method returns without queuing anything.
     */
    public void downloadFile(final FileItem fileItem, boolean isBigFile) {
        String filePath = "";
        if (isBigFile) {
            filePath = FileRepository.getLargeFilePath(fileItem.id, fileItem.name,
                    fileItem.type, fileItem.folderId);
        } else {
            filePath = FileRepository.getSmallFilePath(fileItem.id, fileItem.name,
                    fileItem.type, fileItem.folderId);
        }
        File dstFile = new File(filePath);
        if (dstFile.isFile() && dstFile.length() == FileRepository.getFileSize(fileItem, isBigFile)) {
            ToastUtil.show(CameraAlbum.this, R.string.file_exist);
        } else {
            final long fileSize = FileRepository.getFileSize(fileItem,
                    isBigFile);
            // SD卡空间不足
            if (!Util.checkStorageSpace(this, fileSize)) {
                return;
            }
            // 开始下载队列
            final DownloadJob job = new DownloadJob();
            // The dialog's maximum and its progress are in KiB: a 5242880-byte file gives 5242880
            // >> 10 = 5120.
            downloadDialog = new ProgressDialog(this,
                    getResources().getString(R.string.download_to_local), getResources().getString(R.string.cancel), (int) (fileSize >> 10),
                    false, false,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadDialog.dismiss();// 关闭下载框
                            if (job != null) {
                                job.cancel();//取消下载线程
                            }
                        }
                    });

            // The job is filled in and queued only after the dialog is shown, so onProgress finds
            // the dialog showing.
            downloadDialog.setProgress(0, true);
            downloadDialog.show();
            job.fileInfo = fileItem;
            job.largeFile = isBigFile;
            downloadQueue.enqueue(job);
        }
    }

    @Override
    public void addListener(FragmentListener l) {
        // Compares by identity, so the same instance is never added twice; null is ignored.
        if (l == null)
            return;
        for (FragmentListener listener : fragmentCallbacks) {
            if (listener == l) {
                return;
            }
        }
        fragmentCallbacks.add(l);
    }

    @Override
    public void onFragmentAttached(BaseFragment fragment) {
        currentFragment = fragment;
    }

    @Override
    public void showFragment(BaseFragment fragment, String title) {
        // Only the fragment reported by onFragmentAttached may change the title.
        if (currentFragment != fragment) {
            return;
        }
        topbar.setTitle(title);
    }

    public void onFragmentChanged(BaseFragment fragment, boolean resetSelection) {
        // Calls every listener, from the last added to the first. The sync thread also calls this
        // method, so listeners can run off the UI thread.
        int count = fragmentCallbacks.size();
        if (count < 1)
            return;
        FragmentListener listener;
        for (int i = count - 1; i >= 0; i--) {
            listener = fragmentCallbacks.get(i);
            listener.onFragmentChanged(fragment, resetSelection);
        }
    }

    @Override
    public void onProgress(final DownloadJob job) {
        // Progress for a job whose dialog is gone is dropped. The dialog update is posted to the
        // UI thread.
        if (downloadDialog == null || (!downloadDialog.isShowing())) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadDialog.setProgress((int) (job.downloadedSize >> 10), true);
                // The download counts as complete when the downloaded size reaches a positive
                // total. The job is then marked finished, albumChanged is raised on the
                // application, and the prompt reports one file.
                if (job.totalSize == job.downloadedSize && job.totalSize > 0) {
                    int total = 1;
                    // 下载完成
                    job.fileInfo.downloadState = 1;
                    job.status = DownloadActivity.DownloadStatus.FINISHEED;
                    DomorApplication.getInstance().albumChanged = true;
                    downloadDialog.dismiss();
                    String prompt = String.format(
                            getString(R.string.download_finished),
                            total);
                    DownloadManager.createAlbumPrompt(CameraAlbum.this, prompt);
                }
            }
        });
    }

    /**
     * 准备执行下载
     * @param items
     * @return
     */
    public boolean prepareDownload(LongSparseArray<GridItem> items) {
        // Always takes the large size. It clears the shared download list, refills it from the
        // selection, clears the selection and calls confirmDownload(true, ...). Returns true
        // whatever confirmDownload decides.
        DomorApplication application = (DomorApplication) this.getApplication();
        if (application.downloadData.fileItems == null) {
            application.downloadData.fileItems = new ArrayList<FileItem>();
        }
        application.downloadData.fileItems.clear();

        final MediaFileSize size = collectDownloadSize(items, true);
        currentFragment.resetSelection();// 清除所有选中的图片

        //下载前检查存储空间是否足够
        confirmDownload(true,size);

        return true;
    }

    /**
     * Refills the shared download list from the selection and clears the selection. When the two
     * sizes are equal there is nothing to choose, and the large size is used. Otherwise a dialog
     * shows the free space and both sizes; button id 0 takes the large size and id 1 the small
     * one. With singleFile, the first collected item goes to downloadFile; otherwise the whole
     * list goes to confirmDownload.
     */
    public boolean prepareDownloadWithChoice(LongSparseArray<GridItem> items, final boolean singleFile) {
        final DomorApplication application = (DomorApplication) this.getApplication();
        if (application.downloadData.fileItems == null) {
            application.downloadData.fileItems = new ArrayList<FileItem>();
        }
        application.downloadData.fileItems.clear();

        final MediaFileSize size = collectDownloadSize(items, true);
        currentFragment.resetSelection();// 清除所有选中的图片

        if (size.largeFileSize == size.smallFileSize) {

            if (singleFile) {// 下载单个文件
                downloadFile(application.downloadData.fileItems.get(0), true);
            } else {// 下载多个文件
                confirmDownload(true,size);
            }
        } else {
            // Fixed to true, so that !largeFileSize in the dialog handler means the small size.
            final boolean largeFileSize = true;
            // The title carries the free space. When the selection has a video above 1080 lines or
            // 60 frames per second, the can_not_process_video line is added as well.
            String format = String.format(getString(R.string.phone_free_space),
                    FileRepository.getInstance()
                            .formatSize(this, FileRepository.getFreeSpace()));
            // 手机可用空间
            CharSequence title = size.hasLargeVideo ?
                    Util.formatTitleWithTwoSubtitles(this, R.string.download_File_type,
                            getString(R.string.can_not_process_video),
                            format)
                    : Util.formatTitleWithSubtitle(this, R.string.download_File_type,
                            format);// 手机可用空间
            // 高清备份文件大小
            CharSequence leftTitle = Util.formatTitleWithSubtitle(this,
                    R.string.download_largeFile,
                    FileRepository.getInstance().formatSize(this,
                            size.largeFileSize));
            // 原图备份文件大小
            CharSequence rightTitle = size.smallFileSize == 0 ? null : Util
                    .formatTitleWithSubtitle(this,
                            R.string.download_smallFile,
                            FileRepository.getInstance().formatSize(this,
                                    size.smallFileSize));


            // The small option's label is null when the small size is zero.
            DialogHelper.showDialog(this, title, rightTitle,
                    leftTitle, true, true, null, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
	                            case 0:
	                                DialogHelper.dismissDialog(CameraAlbum.this);
	                                // 开始下载备份文件
	                                if (singleFile) {
	                                    downloadFile(application.downloadData.fileItems.get(0), largeFileSize);
	                                } else {
	                                	confirmDownload(largeFileSize,size);
	                                }
	                                break;
	                            case 1:
	                                DialogHelper.dismissDialog(CameraAlbum.this);
	                                // 开始下载原始数据
	                                if (singleFile) {
	                                    downloadFile(application.downloadData.fileItems.get(0), !largeFileSize);
	                                } else {
	                                	confirmDownload(!largeFileSize,size);
	                                }
	                                break;
                            }
                        }
                    });
        }
        return true;
    }


    @Override
    protected boolean onNotifyReceived(JSONObject data) {
        return false;
    }


    @Override
    protected boolean onDataReceived(JSONObject data, int msg, int rval) {
        // Stores rval in lastResult for every reply, before the success check, so
        // sendDownloadCommand reads the latest code. Only successful replies are acted on: the
        // first 1282 reply starts the sync thread, later 1282 replies wake loadFolderFiles, and a
        // 1281 reply wakes sendDownloadCommand. Returns true only for a handled 1282 reply.
        boolean result = false;
        lastResult = rval;
        if (rval == 0) {
            result = true;
            try {
                switch (msg) {
                    case 1282:
                        fileListing = data.getJSONArray("listing");

                        if (!listingRequested) {
                            // 返回的是文件夹，开始同步
                            listingRequested = true;
                            startSyncThread();
                        } else {
                            // 结束目录遍历
                            waitObject.signal();
                        }
                        break;
                    case 1281:
                        waitObject.signal();
                        result = false;
                        break;
                    default:
                        result = false;
                        break;
                }
            } catch (JSONException e) {
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Gets the thumbnail bytes from FileRepository, refreshed when refresh is set, and decodes
     * them. Returns null when no bytes come back.
     */
    public Bitmap loadThumbnailBytes(GridItem item, boolean refresh) {
        Bitmap bitmap = null;
        byte[] buf = FileRepository.getInstance().getThumbnailData(item, refresh);
        if (buf != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(buf, 0, buf.length);

            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Config.RGB_565;
            opts.inSampleSize = (opts.outWidth > opts.outHeight ? opts.outHeight : opts.outWidth)
                    / 320;
            bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
        }
        return bitmap;
    }

    @Override
    public void onCancelled(DownloadJob job) {
    }

    @Override
    public void removeListener(FragmentListener l) {
        // ArrayList.remove uses equals, which is identity for listeners that do not override it.
        if (l != null) {
            fragmentCallbacks.remove(l);
        }
    }

    @Override
    public void onError(final DownloadJob job) {
        // Only closes the progress dialog; no message is shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadDialog != null && downloadDialog.isShowing())
                    downloadDialog.dismiss();
            }
        });
    }

    @Override
    public void setLoading(boolean loading) {
        // When loading, the bottom bar is shown; otherwise it is removed from the layout with
        // GONE.
        if (loading) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setBusy(boolean busy) {
    }

    @Override
    public boolean requestThumbnail(GridItem item, boolean revalidate) {
        // Puts a thumbnail for item into the cache if the cache has none. It tries the thumbnails
        // blob in the database first, then FileRepository's thumbnail data, squares the result at
        // 320 with Util.squareThumbnail, compresses it and stores it under the item key with the
        // item's time and size. Returns true only when a new bitmap was produced; a cache hit
        // decodes nothing and returns false.
        Bitmap bitmap = null;
        String itemKey = getItemKey(item);
        CachedImage image = imageCache.getImageData(itemKey, 2, item.time, item.size);
        if (image == null) {
            bitmap = loadThumbnailFromDb(item);
            byte[] thumbBuffer = null;
            if (bitmap == null) {
                thumbBuffer = FileRepository.getInstance().getThumbnailData(item, revalidate);
                if (thumbBuffer != null) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();

                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(thumbBuffer, 0, thumbBuffer.length);

                    opts.inJustDecodeBounds = false;
                    opts.inPreferredConfig = Config.RGB_565;
                    opts.inSampleSize = (opts.outWidth > opts.outHeight ? opts.outHeight
                            : opts.outWidth) / 320;
                    bitmap = BitmapFactory.decodeByteArray(thumbBuffer, 0, thumbBuffer.length);
                }
            }
            if (bitmap != null) {
                bitmap = Util.squareThumbnail(bitmap, 320, true);
            } else {
                Logger.debug("haha", "file = " + item.name);
            }

            if (bitmap != null) {
                byte[] buffer = BitmapCodec.compressToBytes(bitmap);
                imageCache.putImageData(itemKey, 2, buffer, item.time,item.size);
            }
        }
        return bitmap != null;
    }

    public void setBottomLeftVisibility(int visibility) {
        btnBottomLeft.setVisibility(visibility);
    }

    public void setTopbarMode(int topbarMode) {
        // 0 shows the topbar's right item; any other value hides it.
        if (topbarMode == 0) {
            topbar.showRight();
        } else {
            topbar.hideRight();
        }
    }

    @Override
    public void setRefreshing(boolean visible) {
        if (visible) {
            topbar.showRight();
        } else {
            topbar.hideRight();
        }
    }

    public void setBottomLeftEnabled(boolean enabled) {
        btnBottomLeft.setEnabled(enabled);
    }

    public void setTopbarRightImage(int resourceId) {
        topbar.setRightImage(resourceId);
    }

    public void setBottomRightEnabled(boolean enabled) {
        btnBottomRight.setEnabled(enabled);
    }

    public void setTopbarLeftMode(int mode) {
        // 0 shows the topbar's left item; any other value hides it.
        if (mode == 0) {
            topbar.showLeft();
        } else {
            topbar.hideLeft();
        }
    }

    @Override
    public void finish() {
        // Set before super.finish(), so the sync thread stops at its next check of finished.
        finished = true;
        super.finish();
    }

    public void setTopbarRightTextColor(int color) {
        topbar.setRightTextColor(color);
    }

    public void applyTopbarState(boolean syncingStatus) {
        // Enables or disables the topbar's right item and always hides its progress indicator.
        // updateLoadingState calls it when a sync ends with nothing to do.
        if (syncingStatus) {
            topbar.enableRight();
        } else {
            topbar.disableRight();
        }
        topbar.hideProgress();
    }

    @Override
    public boolean isActive(BaseFragment fragment) {
        // Identity check against the attached fragment.
        return currentFragment == fragment;
    }

    @Override
    public void setNavigationVisible(boolean visible) {
        if (visible) {
            topbar.setVisibility(View.VISIBLE);
        } else {
            topbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    public void onClick(View v) {
        // 根据不同的情况调用相关的按钮方法
        if (btnBottomLeft == v) {
            // The left bottom button forwards to onDataReady and the right one to onRefresh, both
            // on the current fragment.
            currentFragment.onDataReady();
        } else if (btnBottomRight == v) {
            currentFragment.onRefresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the grid from what the database already holds before any sync, and starts syncing
        // only when DeviceUtils reports a normal status. The two pools are created first because
        // the grid fragment is given them before it is attached.
        super.onCreate(savedInstanceState);
        isActive = false;
        finished = false;
        setContentView(R.layout.camera_album);
        downloadQueue = new DownloadManager(DomorApplication.getInstance(), this);
        GalleryAppProvider application = (GalleryAppProvider) getApplication();
        imageCache = application.getImageCacheService();
        database = FileRepository.getInstance().getDatabase();
        // The queues are unbounded, so extra tasks wait instead of being rejected. Core and
        // maximum sizes are equal, so the 10 s keep-alive never shrinks either pool.
        decoderExecutor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("decoder_thread-pool-", Thread.MAX_PRIORITY));
        createThumbsExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(
                "create_thumbnails_thread-pool-", Thread.MAX_PRIORITY));
        gridFragment = new CameraGridFragment();
        gridFragment.setExecutors(decoderExecutor, createThumbsExecutor);
        List<GridItem> list = buildGridItems();
        gridFragment.setItems(list);
        // commitNow attaches the fragment synchronously, before the views below are looked up.
        getSupportFragmentManager().beginTransaction().replace(R.id.empty_frame, gridFragment).commitNow();
        btnBottomLeft = (View) findViewById(R.id.btn_bottom_left);
        btnBottomRight = (View) findViewById(R.id.btn_bottom_right);
        btnBottomLeft.setOnClickListener(this);
        btnBottomRight.setOnClickListener(this);
        bottomBar = findViewById(R.id.bottombar);
        topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setOnTopbarClickListener(this);
        // 设备状态正常时开始同步文件
        if(DeviceUtils.isStatusNormal()) {
            // syncing is raised before either path starts, so deleteFiles is refused from the
            // beginning of the sync.
            syncing = true;
            if (!app.deviceClient.isDirectConnected()){
                // The reply comes back through onDataReceived, which then starts the sync thread.
                // The screen listens before it sends: the camera may answer before onResume.
                registerListener();
                sendCommand(1282, "/tmp/fuse_d/DCIM/", null);
            }else{
                try {
                    startSyncThread();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        waitObject.setWaiting(false);
        resetTopbar();
        super.onDestroy();
        // Each queue is cleared before shutdown, so pending tasks are dropped and only tasks
        // already running finish.
        if (decoderExecutor != null) {
            decoderExecutor.getQueue().clear();
            decoderExecutor.shutdown();
        }

        if (createThumbsExecutor != null) {
            createThumbsExecutor.getQueue().clear();
            createThumbsExecutor.shutdown();
        }
    }

    @Override
    public void onTopbarLeftClick() {
        // The left topbar click and the back press both call onClear on the current fragment.
        currentFragment.onClear();
    }

    @Override
    public void onTopbarRightClick() {
        // A refresh is requested only when the current fragment has items.
        if (currentFragment.getItemCount() > 0) {
            currentFragment.refreshView();
        }
    }

    @Override
    public void onAllFinished() {
    }

    public void onEvent(CameraFileDeleteEvent event) {
        // A deletion event makes every listener refresh and reset its selection.
        onFragmentChanged(null, true);
    }

    public void navigateBack() {
        currentFragment.onClear();
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void showSyncingTopbar() {
        // Shows the progress indicator and hides the right item together; resetTopbar undoes both.
        topbar.showProgress();
        topbar.hideRight();
    }

    public void resetTopbar() {
        topbar.hideProgress();
        topbar.showRight();
    }

    public void refreshTopbar() {
        // Picks the syncing topbar or the normal topbar from the current value of syncing.
        if (syncing) {
            showSyncingTopbar();
        } else {
            resetTopbar();
        }
    }

    public boolean isSyncing() {
        return syncing;
    }
}
