/*
 * Mirrors the connected device's media folders into the local FileRepository database and shows
 * them in two tabbed grids: one for folders whose names end in DVREC and one for EMREC. On create,
 * a folder listing is either sent as message 1282 or fetched synchronously on the "syncFileThread"
 * thread. That thread reconciles folder rows, then loads each folder's file listing and reconciles
 * file rows. After each folder it calls notifyListeners so the grid fragments re-query through
 * getItems. The same activity serves as the fragments' host for thumbnails (cache, then database
 * blob, then file), deletion through DeleteTask, and downloads through DownloadManager or
 * DownloadActivity. A shared WaitObject and the volatile fields listing, listingLoaded and syncing
 * link the sync thread to the asynchronous reply callback onDataReceived.
 */
package com.oblatix.sports.device.carvr;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblatix.gallery.app.GalleryAppProvider;
import com.oblatix.gallery.common.BitmapCodec;
import com.oblatix.gallery.data.BucketId;
import com.oblatix.gallery.data.ImageCacheService;
import com.oblatix.gallery.data.ItemKeyEncoder;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.NamedThreadFactory;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.common.WaitObject;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.data.FolderItem;
import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.gallery.BaseFragment;
import com.oblatix.sports.gallery.BaseFragment.FragmentListener;
import com.oblatix.sports.gallery.DeleteTask;
import com.oblatix.sports.gallery.StickyGridAdapter;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.international.R;
import com.oblatix.sports.social.eventbus.base.CameraFileDeleteEvent;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.LockViewPager;
import com.oblatix.sports.widget.PagerSlidingTabStrip;
import com.oblatix.sports.widget.ProgressDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;
import com.oblatix.sports.workshop.DownloadActivity;
import com.oblatix.sports.workshop.DownloadActivity.DownloadJob;
import com.oblatix.sports.workshop.DownloadActivity.DownloadStatus;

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
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the two grid fragments and acts as their BaseFragment.FragmentHost: they pull item lists
 * and thumbnails from it and push selection, busy and loading state back. It also receives
 * DownloadManager callbacks for the single-file download dialog.
 */
public class S1CCameraAlbum extends BaseActivity implements View.OnClickListener,
		DownloadManager.DownloadListener,
		BaseFragment.FragmentHost {
	private static final String TAG = Logger.getTag(S1CCameraAlbum.class);

	/**
	 * Totals that collectSizes builds over a selection. checkSpaceAndDownload and downloadSelected
	 * read them to choose between the large and small download and which dialog to show.
	 */
	public static class MediaFileSize {
		/**
		 * Sum of FileRepository.getFileSize(item, false) over the selection; a value of zero makes
		 * the small option unavailable.
		 */
		public long smallSize = 0;
		public long largeSize = 0;
		/**
		 * Set when any selected item has height above 1080 or rate above 60; it adds an extra
		 * subtitle to the download choice dialog.
		 */
		public boolean hasOversizeVideo = false;
		/**
		 * Set when any selected item has type 1 but no hasThmVideo; small downloads then ask the
		 * user before going on.
		 */
		public boolean hasMissingThumb = false;
	}

	private Topbar topbar;
	private DownloadManager downloader = null;
	private ImageCacheService imageCache;

    //GridFragment中创建缩略图的线程池
    private ThreadPoolExecutor thumbnailExecutor;
	/**
	 * Two-thread pool created in onCreate and passed both to the grid fragments and to DeleteTask;
	 * onDestroy clears its queue and shuts it down.
	 */
	private ThreadPoolExecutor decoderExecutor = null;
	/**
	 * Database handle taken once in onCreate; loadThumbnailFromDb reads thumbnail blobs through
	 * it.
	 */
	private SQLiteDatabase database = null;
	/**
	 * Set by finish() and read by the sync loops in startSyncThread, syncFolders and loadFolder,
	 * which stop at their next check once it is set.
	 */
	private volatile boolean finishing = false;

	private FragmentManager fragmentManager;
	BaseFragment currentFragment;
	private PagerSlidingTabStrip tabStrip;
	/**
	 * Two fragments, created once in onCreate: index 0 is the record tab and index 1 the emergency
	 * tab. The pager adapter returns these same instances instead of creating new ones.
	 */
	private S1CCameraGridFragment [] gridFragments;
	private LockViewPager viewPager;
	/**
	 * Drawable resource ids for the tabs; the array length is also the page count.
	 */
	private Integer [] tabIcons;
	private AlbumPagerAdapter pagerAdapter;

	private View leftButton;
	private View rightButton;
	private View middleButton;
	private TextView selectCountView;
	private View bottomBar;

	private ImageView loadingView;
	private AnimationDrawable loadingAnimation = null;

	private View backView;
	private ImageView selectIcon;
	private ProgressDialog downloadDialog;
	
	/**
	 * True while a device sync is running. It blocks deleteFiles, stops setRefreshing from
	 * changing the select icon, and drives updateLoading.
	 */
	private volatile boolean syncing = false;

	/**
	 * Latest listing array from a 1282 reply, written by onDataReceived or by the sync thread and
	 * read by startSyncThread and loadFolder. It is null after a refused folder listing.
	 */
	private volatile JSONArray listing = null;
	/**
	 * Becomes true after the first 1282 reply has started the sync thread. Later 1282 replies then
	 * only wake the waiting loadFolder call.
	 */
	private volatile boolean listingLoaded = false;
	/**
	 * Kept so startSyncThread can tell whether a sync thread is still alive and skip starting
	 * another.
	 */
	private volatile Thread syncThread = null;

	/**
	 * Lets the sync thread hide the loading indicator, since view changes must run on the UI
	 * thread.
	 */
	private void stopLoadingOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

	/**
	 * Orders newest first. A larger time sorts earlier; on equal times the names are compared in
	 * reverse. For example, times 200 and 100 give compare(100-item, 200-item) = 1, so the 200
	 * item comes first.
	 */
	private Comparator<FileItem> fileComparator = new Comparator<FileItem>() {
		private int compareFileItems(FileItem item1, FileItem item2) {
			// The same object compared with itself is equal. Comparing distinct items reads both
			// time and name, so both must be set.
			if (item2 != item1) {
                if ((item2.time - item1.time) == 0) {
                    return item2.name.compareTo(item1.name);
                }
                else {
                    // The difference is mapped to -1, 0 or 1 rather than cast to int, because a
                    // long difference such as 2^33 would change sign or become zero when
                    // truncated.
                    long time_diff = item2.time - item1.time;
                    return (time_diff == 0)? 0 : ((time_diff > 0)? 1 : -1);
                }
			}
			else {
				return 0;
			}
		}

		@Override
		public int compare(FileItem object1, FileItem object2) {
			return compareFileItems(object1, object2);
		}
	};

	/**
	 * Sorts folders by name in reverse order; for example, "101DVREC" comes before "100DVREC".
	 * syncFolders then loads folders in that order.
	 */
	private Comparator<FolderItem> folderComparator = new Comparator<FolderItem>() {
		private int compareFolderItems(FolderItem item1, FolderItem item2) {
			return item2.name.compareTo(item1.name);
		}

		@Override
		public int compare(FolderItem object1, FolderItem object2) {
			return compareFolderItems(object1, object2);
		}
	};

	/**
	 * Cache key used by both loadCachedThumbnail and requestThumbnail; it is built from the item's
	 * database id alone.
	 */
	private String getItemKey(GridItem item) {
		return ItemKeyEncoder.ITEM_KEY.getChild(item.id).toString();
	}

	/**
	 * Fetches one folder's listing, turns its entries into FileItems keyed by base name, and
	 * writes the differences to the database. In non-direct mode it sends 1282 and blocks until
	 * onDataReceived signals waitObject with the reply in listing. In direct mode it calls
	 * requestListing synchronously and copies the result into listing.
	 */
	private void loadFolder(FolderItem folder) throws JSONException {
		JSONArray fileArray;
		
		try {
            if (!app.deviceClient.isDirectConnected()) {
                requestFileList("/tmp/fuse_d/DCIM/" + folder.name);
                // A false return from waitFor makes this folder give up without changing its rows.
                boolean rval = waitObject.waitFor(-1);
                if (!rval) {
                    return;
                }
                fileArray = listing;
            } else {
                fileArray = requestListing("/tmp/fuse_d/DCIM/" + folder.name);
                listing = fileArray;
            }
            // No listing (no reply, or a refused one) is not an empty folder: its rows stay.
            if (fileArray == null) {
                return;
            }

            // Several device entries can map to one key. For example, "A.MP4", "A.THM" and
            // "A_THM.MP4" all merge into the single FileItem named "A".
            HashMap<String, FileItem> files = new HashMap<>();
            // The device reports times in this pattern and they are read in the default zone. An
            // entry whose date fails to parse keeps whatever time the item already had.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            if (fileArray != null) {
                /**
                 * 遍历json文件，将json内容保存到files这个hashmap中
                 * NOTE: key = FileName(eliminate ".xxx"), value = FileItem
                 */
                int count = fileArray.length();
                for (int i = 0; i < count; i++) {
                    // Checked for each entry so that leaving the screen stops a long listing
                    // quickly, before anything is written to the database.
                    if (finishing) {
                        return;
                    }

                    JSONObject object1 = fileArray.getJSONObject(i);
                    Iterator<String> fileKeys = object1.keys();
                    String fullFilename;
                    String dateTime;
                    String[] values;
                    long fileSize;

                    // Each listing element is a one-key object: the key is the file name and the
                    // value is "date;size". Only the first key is used.
                    if (fileKeys.hasNext()) {
                        fullFilename = fileKeys.next().toString(); //取 key
                        String originValue = object1.getString(fullFilename); //取 value
                        values = originValue.split(";"); //date<分隔符>size
                        dateTime = values[0]; //date
                        // Everything except digits and minus signs is stripped before parsing. For
                        // example, a value ending in ";1024 bytes" yields 1024.
                        fileSize = Long.parseLong(Pattern.compile("[^-0-9]").matcher(values[1]).replaceAll("").trim()); //size
                        // A negative size is lifted into positive range by adding 4294967296.
                        if (fileSize < 0) {
                            // For example, -1 becomes 4294967295.
                            fileSize += 4294967296L;
                        }
                        long timestamp = 0;

                        //一个文件会有N个后缀, eg.xxxx.THM xxxx_THM.MP4
                        if (fullFilename.endsWith(".THM")) {
                            fullFilename = fullFilename.split("[.]")[0]; //取"." 第一个前面的子串
                            FileItem fileItem = files.get(fullFilename);
                            if (fileItem == null) {
                                fileItem = new FileItem();
                                fileItem.name = fullFilename;
                                fileItem.type = 1;
                                files.put(fileItem.name, fileItem);
                            }
                            fileItem.hasThmImage = true;
                        } else if (fullFilename.endsWith("_THM.MP4")) {
                            // Cutting off the eight characters of "_THM.MP4" gives the main file's
                            // base name, so the thumbnail video's size and time land on the same
                            // item as the MP4.
                            fullFilename = fullFilename.substring(0, fullFilename.length() - 8); //去掉"_THM.MP4", 与主文件同名
                            FileItem fileItem = files.get(fullFilename);
                            if (fileItem == null) {
                                fileItem = new FileItem();
                                fileItem.name = fullFilename;
                                fileItem.type = 1;
                                files.put(fileItem.name, fileItem);
                            }
                            try {
                                timestamp = dateFormat.parse(dateTime).getTime();
                                fileItem.time = timestamp;
                            } catch (Exception ignored) {
                            }
                            fileItem.thumSize = fileSize;
                            fileItem.hasThmVideo = true;

                        } else if (fullFilename.endsWith(".JPG")) {
                            // Only photo names whose base is exactly eight characters are
                            // accepted; others are skipped entirely.
                            fullFilename = fullFilename.split("[.]")[0];

                            if (TextUtils.isEmpty(fullFilename) || fullFilename.length() != 8) {
                                continue;
                            }

                            FileItem fileItem = files.get(fullFilename);

                            if (fileItem == null) {
                                fileItem = new FileItem();
                                fileItem.name = fullFilename;
                                fileItem.type = 2;

                                // Names starting with "EZVZ" get group 0. Other names starting
                                // with "E" take their group from digits.
                                if (fullFilename.startsWith("EZVZ")) {
                                    fileItem.groupId = 0;
                                } else if (fullFilename.startsWith("E")) {
                                    // replace removes every "E", not just the first one. For
                                    // example, "E0120045" becomes "0120045"; it is all digits, so
                                    // groupId = parseInt("012") = 12.
                                    fullFilename = fullFilename.replace("E", "");

                                    if (!TextUtils.isEmpty(fullFilename) && fullFilename.matches("\\d+")) {
                                        fileItem.groupId = Integer.parseInt(fullFilename.substring(0, 3));

                                        // Group 0 from names such as "E000xxxx" causes the photo
                                        // to be skipped rather than stored.
                                        if (fileItem.groupId <= 0) {
                                            continue;
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                files.put(fileItem.name, fileItem);
                            }

                            try {
                                timestamp = dateFormat.parse(dateTime).getTime();
                                fileItem.time = timestamp;
                            } catch (Exception ignored) {
                            }
                            fileItem.size = fileSize;
                        } else if (fullFilename.endsWith(".MP4")) {
                            fullFilename = fullFilename.split("[.]")[0];

                            FileItem fileItem = files.get(fullFilename);
                            if (fileItem == null) {
                                fileItem = new FileItem();
                                fileItem.name = fullFilename;
                                fileItem.type = 1;
                                files.put(fileItem.name, fileItem);
                            }

                            try {
                                timestamp = dateFormat.parse(dateTime).getTime();
                                fileItem.time = timestamp;
                            } catch (Exception ignored) {
                            }
                            fileItem.size = fileSize;
                        }
                    }
                }
            }
            // Drops any item without a positive main size, such as one known only from a THM or
            // _THM.MP4 entry, before the rows are compared.
            removeZeroSizeFiles(files);
            // Runs only after a listing was received, so an empty but valid listing deletes every
            // row in this folder.
            syncFilesToDatabase(files, folder);
        } catch (JSONException ignored) {
		}
	}

    /**
     * Keys are collected first and removed afterwards, because removing entries while iterating
     * entrySet with for-each would throw ConcurrentModificationException.
     */
    private void removeZeroSizeFiles(HashMap<String, FileItem> files) {
        if (files == null || files.size() == 0) {
            return;
        }

        ArrayList<String> zeroSizeFiles = new ArrayList<String>();

        for (Entry<String, FileItem> entry : files.entrySet()) {
            String key = entry.getKey();
            FileItem item = entry.getValue();

            if (item == null) {
                continue;
            }

            long fileSize = item.size;

            if (fileSize <= 0) {
                zeroSizeFiles.add(key);
            }
        }

        for (String fileName : zeroSizeFiles) {
            files.remove(fileName);
        }
    }
		
	/**
	 * Makes the folder's rows match the parsed map, matching rows by file name. A row missing from
	 * the map, or whose time or THM flags differ, is deleted and recycled. A matching row is
	 * removed from the map instead, so only new or changed files are inserted. An empty map
	 * removes every row of the folder. The caller's map is emptied on every path except the one
	 * where neither side has files.
	 */
	private void syncFilesToDatabase(HashMap<String, FileItem> files, FolderItem folder) {
		FileRepository fileRepo = FileRepository.getInstance();
		
		if (fileRepo == null) {
			return;
		}
		
		ArrayList<FileItem> existFiles = fileRepo.getFiles(false, false, folder.id);
		
		if (files != null && files.size() > 0) {
			Logger.debug(TAG, "file count = " + files.size());
			
			if (existFiles != null && existFiles.size() > 0) {
				// Walks backwards so existFiles.remove(i) does not shift the entries still to be
				// visited.
				for (int i = existFiles.size() - 1; i >= 0; i--) {
					FileItem existFile = existFiles.get(i);
					FileItem newFile = files.get(existFile.name);
					
					if (newFile == null) {
						fileRepo.deleteFile(existFile.id);
						existFiles.remove(i);
						existFile.recycle();
					}
					else if ((newFile.time != existFile.time) || (newFile.hasThmVideo != existFile.hasThmVideo) || (newFile.hasThmImage != existFile.hasThmImage)) {
						fileRepo.deleteFile(existFile.id);
						existFiles.remove(i);
						existFile.recycle();
					}
					else {
						files.remove(existFile.name);
					}
				}
				
				// What remains in the map now holds only names not already present unchanged in
				// the database.
				if (files.size() > 0) {
					Set<String> keys = files.keySet();
					
					for (String key : keys) {
						FileItem newFile = files.get(key);
						newFile.folderId = folder.id;
						newFile.id = fileRepo.insertFile(newFile.name, newFile.type, folder.id, 
								newFile.time, newFile.groupId, newFile.size, newFile.hasThmVideo, newFile.thumSize, newFile.hasThmImage);
						existFiles.add(newFile);
					}
				}
			}
			else {
				Set<String> keys = files.keySet();
				
				for (String key : keys) {
					FileItem newFile = files.get(key);
					newFile.folderId = folder.id;
					newFile.id = fileRepo.insertFile(newFile.name, newFile.type, folder.id, 
							newFile.time, newFile.groupId, newFile.size, newFile.hasThmVideo, newFile.thumSize, newFile.hasThmImage);
					
					// In this branch only rows whose insert returned a positive id are kept in the
					// working list.
					if (newFile.id > 0) {
						existFiles.add(newFile);
					}
				}
			}
		}
		else if (existFiles != null && existFiles.size() > 0) {
			for (int i = existFiles.size() - 1; i >= 0; i--) {
				FileItem existFile = existFiles.get(i);
				fileRepo.deleteFile(existFile.id);
				existFiles.remove(i);
				existFile.recycle();
			}
		}
		else {
			return;
		}
		
		
		Collections.sort(existFiles, fileComparator);
		
		files.clear();
		existFiles.clear();
	}
	
	/**
	 * Makes the folder table match the device folders by name: stale folders are deleted and new
	 * ones inserted. Then every folder is loaded in reverse name order, and the fragments are
	 * notified after each one. Every exit path clears syncing and updates the loading UI, so that
	 * the screen never stays in sync mode.
	 */
	private void syncFolders(TreeMap<String, FolderItem> folders) throws JSONException {
		FileRepository fileRepo = FileRepository.getInstance();
		
		if (fileRepo == null) {
			syncing = false;
			setLoadingOnUi(false);
			notifyListeners(null, true);
			return;
		}
		
		// Existing folders are matched to the device map by name; a match is removed from the map,
		// so only new names get inserted.
		ArrayList<FolderItem> exitFolders = fileRepo.getFolders();
		
		if (folders != null && folders.size() > 0) {
			if (exitFolders != null && exitFolders.size() > 0) {
				for (int i = exitFolders.size() - 1; i >= 0; i--) {
					FolderItem exitFolder = exitFolders.get(i);
					FolderItem newFolder = folders.get(exitFolder.name);
					
					if (newFolder == null) {
						fileRepo.deleteFolder(exitFolder.id);
						exitFolders.remove(i);
					}
					else {
						folders.remove(newFolder.name);
					}
				}
				
				if (folders.size() > 0) {
					Set<String> keys = folders.keySet();
					
					for (String key : keys) {
						FolderItem newFolder = folders.get(key);
						newFolder.id = fileRepo.insertFolder(newFolder.name);
						exitFolders.add(newFolder);
					}
				}
			}
			else {
				Set<String> keys = folders.keySet();
				
				for (String key : keys) {
					FolderItem newFolder = folders.get(key);
					newFolder.id = fileRepo.insertFolder(newFolder.name);
					exitFolders.add(newFolder);
				}
			}
		}
		else if (exitFolders != null && exitFolders.size() > 0) {
			for (int i = exitFolders.size() - 1; i >= 0; i--) {
				FolderItem exitFolder = exitFolders.get(i);
				fileRepo.deleteFolder(exitFolder.id);
				exitFolders.remove(i);
			}
		}
		else {
			syncing = false;
			setLoadingOnUi(false);
			notifyListeners(null, true);
			
			return;
		}
		
		// Saved before the per-folder loads, so the tab queries that filter folders by name
		// already see the new folder list.
		fileRepo.saveFolders(exitFolders);
		
		if (exitFolders.size() > 0) {
			Collections.sort(exitFolders, folderComparator);
			
			for (FolderItem folder : exitFolders) {
				if (finishing) {
					syncing = false;
					stopLoadingOnUi();
					return;
				}
				
				loadFolder(folder);
				// The fragments are notified after each folder with onResume false, so the grids
				// refill progressively during a long sync.
				notifyListeners(null, false);
			}
		}
		else {
			notifyListeners(null, true);		
			syncing = false;
			setLoadingOnUi(false);
			return;
		}
		
		syncing = false;
		stopLoadingOnUi();
	}
	
	/**
	 * Returns false without any UI when the chosen total is zero or storage is short. Otherwise it
	 * returns true, either after starting DownloadActivity or as soon as the missing-thumbnail
	 * dialog is shown, before the user answers. The files to fetch are read by DownloadActivity
	 * from app.downloadData.fileItems, which the caller must fill first.
	 */
	private boolean checkSpaceAndDownload(boolean isDownloadLargerFile, MediaFileSize sizes) {
		long fileSize = isDownloadLargerFile ? sizes.largeSize : sizes.smallSize;
		
		if (fileSize <= 0) {
			return false;
		}
		else if (!Util.checkStorageSpace(this, fileSize)) {
			return false;
		}
		else if (sizes.hasMissingThumb && !isDownloadLargerFile) {
			DialogHelper.showDialog(this, getString(R.string.has_no_thum_video), getString(R.string.cancel), 
					getString(R.string.skip), true, true, null, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog reports the chosen button through the view id: 0 means skip and 1
					// means cancel.
					switch (v.getId()) {
					case 0:
						DialogHelper.dismissDialog(S1CCameraAlbum.this);
						
						int count = app.downloadData.fileItems.size();
						
						if (count > 0) {
							// Walks backwards while removing type 1 items that lack hasThmVideo;
							// other types are always kept. The download starts only if anything is
							// left.
							for (int i = count - 1; i >= 0; i--) {
								if (app.downloadData.fileItems.get(i).hasThmVideo || app.downloadData.fileItems.get(i).type != 1) {
									continue;
								}
								
								app.downloadData.fileItems.remove(i);
							}
						}
						
						if (app.downloadData.fileItems.size() > 0) {
							Intent intent = new Intent(S1CCameraAlbum.this, DownloadActivity.class);		
							intent.putExtra("IS_DOWNLOAD_LARGEFILE", isDownloadLargerFile);						
							startActivity(intent);
						}
						break;
					case 1:
						DialogHelper.dismissDialog(S1CCameraAlbum.this);
						break;
					default:
						break;
					}
				}
			});
			
	
		}
		else {
			Intent intent = new Intent(this, DownloadActivity.class);		
			intent.putExtra("IS_DOWNLOAD_LARGEFILE", isDownloadLargerFile);
			startActivity(intent);
		}
		
		return true;
	}
	
	/**
	 * Looks up the 320-pixel square JPEG stored by requestThumbnail. The cache entry is checked
	 * against the item's time and size, and the data is decoded as RGB_565 starting at the entry's
	 * offset. It returns null on a miss.
	 */
	private Bitmap loadCachedThumbnail(GridItem item) {
		String key = getItemKey(item);
		ImageCacheService.CachedImage cache;
		Bitmap bitmp;
				
        bitmp = null;
        cache = imageCache.getImageData(key, 2, item.time, item.size);                    
        
        if (cache != null) {
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inPreferredConfig = Config.RGB_565;
    		bitmp = BitmapFactory.decodeByteArray(cache.data, cache.offset, cache.data.length - cache.offset, options);
        }
		
		return bitmp;
	}
	
	/**
	 * Sums the large and small sizes of all selected items and sets the two warning flags. When
	 * cloneTags is true it also appends each item to app.downloadData.fileItems, so the callers
	 * clear that list first.
	 */
	private MediaFileSize collectSizes(LongSparseArray<GridItem> items, boolean cloneTags) {
		DomorApplication app = (DomorApplication) getApplication();
		MediaFileSize sizes = new MediaFileSize();
		int size = items.size();
		FileItem item;
		
		for (int i = 0; i < size; i++) {
			item = items.valueAt(i);
			
			sizes.largeSize += FileRepository.getFileSize(item, true);
			sizes.smallSize += FileRepository.getFileSize(item, false);
			
			if (cloneTags) {
				app.downloadData.fileItems.add(item);
			}
			
			if (item.type == 1 && !item.hasThmVideo) {
				sizes.hasMissingThumb = true;
			}
			
			if (item.height > 1080 || item.rate > 60) {
				sizes.hasOversizeVideo = true;
			}
		}
		
		return sizes;
	}
	
	/**
	 * Returns the rows of one folder that have the given group id, sorted by name. groupId is
	 * always set to 0 on the result, so the caller's buildXGroups-style grouping does not apply to
	 * these items. Both ids are appended directly as integers.
	 */
	private List<GridItem> queryFilesInFolder(int groupId, int bucketId) {
		Cursor cursor = null;
		
		FileRepository fileRepo = FileRepository.getInstance();
		SQLiteDatabase database = fileRepo.getDatabase();
		List<GridItem> itemList = new ArrayList<GridItem>();

		if (database != null) {
			String all = "_id,folder_id,file_type,file_size,file_time,file_name,group_id,has_thm_video,has_thm_image,image_type,thum_size,duration,width,height,rate";
			
			try {
				StringBuilder builder = new StringBuilder("select ");
				builder.append(all);
				builder.append(" from ");
				builder.append("files");
				builder.append(" ");
				builder.append("where ");
				builder.append("group_id");
				builder.append("=");
				builder.append(groupId);
				builder.append(" and ");
				builder.append("folder_id");
				builder.append("=");
				builder.append(bucketId);
				builder.append(" order by ");
				builder.append("file_name");
				builder.append(" ");
				
				cursor = database.rawQuery(builder.toString(), null);
					
				// moveToFirst is false on an empty result, which leaves the list empty rather than
				// null.
				if (cursor != null && cursor.moveToFirst()) {
					GridItem item;
						
					do {
						item = new GridItem();
						item.id = cursor.getLong(0);
						item.folderId = cursor.getInt(1);
						item.type = cursor.getInt(2);
						item.size = cursor.getLong(3);
						item.time = cursor.getLong(4);
						item.name = cursor.getString(5);
						item.groupId = 0;
						item.hasThmVideo = cursor.getInt(7) != 0;
						item.hasThmImage = cursor.getInt(8) != 0;
						item.imageType = cursor.getInt(9);
						item.thumSize = cursor.getLong(10);
						item.duration = cursor.getInt(11);
						item.width = cursor.getInt(12);
						item.height = cursor.getInt(13);
						item.rate = cursor.getInt(14);
						itemList.add(item);
					} while (cursor.moveToNext());
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return itemList;
	}
	
	/**
	 * Sends the listing request without waiting; the reply arrives later in onDataReceived as
	 * message 1282.
	 */
	private void requestFileList(String folderName) {
		JSONObject object;

		try {
			object = new JSONObject();
			object.put("msg_id", 1282);
			object.put("param", folderName);
			object.put("detail", "");
			sendToDevice(object);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the thumbnails blob stored in the files row with this item's id and returns null if
	 * there is no row or the blob is null. The final decode is made without the options set up
	 * above.
	 */
	private Bitmap loadThumbnailFromDb(GridItem item) {
		String query = "select thumbnails from files where _id=" + item.id;
		Cursor cursor = null;
		Bitmap bitmp = null;
		
		try {
			cursor = database.rawQuery(query, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				byte [] data = cursor.getBlob(0);
				
				if (data != null) {
		        	BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					options.inJustDecodeBounds = false;
					options.inPreferredConfig = Config.RGB_565;
					// The sample size is the shorter side divided by 320. For example, 1920x1080
					// gives 1080/320 = 3.
					options.inSampleSize = options.outWidth > options.outHeight ? options.outHeight / 320 : options.outWidth / 320;
					bitmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return bitmp;
	}
	
	/**
	 * Synchronous form of requestFileList, used when the client is direct-connected. It returns
	 * the reply's "listing" array, or null when there is no reply or the array is missing.
	 */
	private JSONArray requestListing(String directory) {
		JSONArray filelist = null;
		
		try {
            JSONObject request = new JSONObject();
            request.put("msg_id", 1282);
            request.put("param", directory);
            request.put("detail", "");
            
            JSONObject reply = app.deviceClient.sendSync(request, -1L);
            
            if (reply != null) {
            	filelist = reply.getJSONArray("listing");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
		
		return filelist;
	}
	
	private void setLoadingOnUi(final boolean isloading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoadingVisible(isloading);
            }
        });
	}

	/**
	 * Used by the DeleteTask worker in non-direct mode. It sends the command and blocks until
	 * onDataReceived signals after message 1281, then returns lastResult. It returns -1 when the
	 * wait fails, for example after 2000 ms in deleteItem.
	 */
	public int sendCommandAndWait(int msgid, String param, String detail, int timeout) {
		final boolean success;
		final int rval;
		
		sendCommand(msgid, param, detail);
		success = waitObject.waitFor(timeout);
		rval = lastResult;
		
		return (!success)? -1 : rval;
	}

	/**
	 * Reads every file row across all folders, keeping group_id, unlike the per-tab queries. It
	 * also derives tagCount from the tags blob at four bytes per tag; for example, a 12-byte blob
	 * gives 3.
	 */
	private List<GridItem> queryAllFiles() {
		Cursor cursor = null;
		
		FileRepository fileRepo = FileRepository.getInstance();
		SQLiteDatabase database = fileRepo.getDatabase();
		List<GridItem> itemList = new ArrayList<GridItem>();

		if (database != null) {
			String all = "_id,folder_id,file_type,file_size,file_time,file_name,group_id,has_thm_video,has_thm_image,image_type,thum_size,duration,width,height,rate,tags";
			
			try {
				StringBuilder builder = new StringBuilder("select ");
				builder.append(all);
				builder.append(" from ");
				builder.append("files");
				builder.append(" ");
				
				cursor = database.rawQuery(builder.toString(), null);
					
				if (cursor != null && cursor.moveToFirst()) {
					GridItem item;
						
					do {
						item = new GridItem();
						item.id = cursor.getLong(0);
						item.folderId = cursor.getInt(1);
						item.type = cursor.getInt(2);
						item.size = cursor.getLong(3);
						item.time = cursor.getLong(4);
						item.name = cursor.getString(5);
						item.groupId = cursor.getInt(6);
						item.hasThmVideo = cursor.getInt(7) != 0;
						item.hasThmImage = cursor.getInt(8) != 0;
						item.imageType = cursor.getInt(9);
						item.thumSize = cursor.getLong(10);
						item.duration = cursor.getInt(11);
						item.width = cursor.getInt(12);
						item.height = cursor.getInt(13);
						item.rate = cursor.getInt(14);
						
						byte [] tags = cursor.getBlob(15);
						item.tagCount = (tags == null)? 0 : (tags.length / 4);
						
						itemList.add(item);
					} while (cursor.moveToNext());
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return itemList;
	}

	/**
	 * Collects the files of every folder whose name ends in DVREC, ordered by name, with groupId
	 * forced to 0. It returns null when there is no repository or no such folder, and an empty
	 * list when the database handle is null.
	 */
	private List<GridItem> queryDvrFiles() {
		Cursor cursor = null;
		
		FileRepository fileRepo = FileRepository.getInstance();
		ArrayList<FolderItem> filterFolders;
		
		if (fileRepo != null) {
			filterFolders = fileRepo.getFolders();
			
			for(int i=0; i <filterFolders.size(); i ++){
				FolderItem folderItem = filterFolders.get(i);
				// Non-matching folders are removed in place, and i is stepped back so that the
				// element shifted into slot i is checked next.
				if(!folderItem.name.endsWith("DVREC")){
					filterFolders.remove(i);
					i --;
				}
			}
		}
		else {
			filterFolders = null;
		}
		
		List<GridItem> itemList = null;
		
		if (filterFolders != null && filterFolders.size() > 0) {
			SQLiteDatabase database = FileRepository.getInstance().getDatabase();

			itemList = new ArrayList<GridItem>();
		
			if (database != null) {
				String all = "_id,folder_id,file_type,file_size,file_time,file_name,group_id,has_thm_video,has_thm_image,image_type,thum_size,duration,width,height,rate";
					
				try {
					StringBuilder builder = new StringBuilder("select ");
					builder.append(all);
					builder.append(" from ");
					builder.append("files");
					builder.append(" ");

					int count = filterFolders.size();
					
					// Builds "where folder_id=a or folder_id=b ..." over the kept folders; for two
					// folders with ids 3 and 7 this gives "where folder_id=3 or folder_id=7".
					for (int i = 0; i < count; i++) {
						if (i == 0) {
							builder.append("where ");
						}
						else {
							builder.append(" or ");
						}

						builder.append("folder_id");
						builder.append("=");
						builder.append(filterFolders.get(i).id);
					}
	
					builder.append(" order by ");
					builder.append("file_name");
					builder.append(" ");
					
					cursor = database.rawQuery(builder.toString(), null);
						
					if (cursor != null && cursor.moveToFirst()) {
						GridItem item;
							
						do {
							item = new GridItem();
							item.id = cursor.getLong(0);
							item.folderId = cursor.getInt(1);
							item.type = cursor.getInt(2);
							item.size = cursor.getLong(3);
							item.time = cursor.getLong(4);
							item.name = cursor.getString(5);
							item.groupId = 0;
							item.hasThmVideo = cursor.getInt(7) != 0;
							item.hasThmImage = cursor.getInt(8) != 0;
							item.imageType = cursor.getInt(9);
							item.thumSize = cursor.getLong(10);
							item.duration = cursor.getInt(11);
							item.width = cursor.getInt(12);
							item.height = cursor.getInt(13);
							item.rate = cursor.getInt(14);
							itemList.add(item);
						} while (cursor.moveToNext());
					}
				}
				finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return itemList;
	}

	/**
	 * Same as queryDvrFiles, but keeps folders ending in EMREC; this feeds the emergency tab.
	 */
	private List<GridItem> queryEmergencyFiles() {
		Cursor cursor = null;
		
		FileRepository fileRepo = FileRepository.getInstance();
		ArrayList<FolderItem> filterFolders;
        if (fileRepo != null) {
            filterFolders = fileRepo.getFolders();

            for (int i = 0; i < filterFolders.size(); i++) {
                FolderItem folderItem = filterFolders.get(i);
                if (!folderItem.name.endsWith("EMREC")) {
                    filterFolders.remove(i);
                    i--;
                }
            }
        }
		else {
			filterFolders = null;
		}
		
		List<GridItem> itemList = null;
		
		if (filterFolders != null && filterFolders.size() > 0) {
			SQLiteDatabase database = FileRepository.getInstance().getDatabase();

			itemList = new ArrayList<GridItem>();
		
			if (database != null) {
				String all = "_id,folder_id,file_type,file_size,file_time,file_name,group_id,has_thm_video,has_thm_image,image_type,thum_size,duration,width,height,rate";
					
				try {
					StringBuilder builder = new StringBuilder("select ");
					builder.append(all);
					builder.append(" from ");
					builder.append("files");
					builder.append(" ");

					int count = filterFolders.size();
					
					for (int i = 0; i < count; i++) {
						if (i == 0) {
							builder.append("where ");
						}
						else {
							builder.append(" or ");
						}

						builder.append("folder_id");
						builder.append("=");
						builder.append(filterFolders.get(i).id);
					}
	
					builder.append(" order by ");
					builder.append("file_name");
					builder.append(" ");
					
					cursor = database.rawQuery(builder.toString(), null);
						
					if (cursor != null && cursor.moveToFirst()) {
						GridItem item;
							
						do {
							item = new GridItem();
							item.id = cursor.getLong(0);
							item.folderId = cursor.getInt(1);
							item.type = cursor.getInt(2);
							item.size = cursor.getLong(3);
							item.time = cursor.getLong(4);
							item.name = cursor.getString(5);
							item.groupId = 0;
							item.hasThmVideo = cursor.getInt(7) != 0;
							item.hasThmImage = cursor.getInt(8) != 0;
							item.imageType = cursor.getInt(9);
							item.thumSize = cursor.getLong(10);
							item.duration = cursor.getInt(11);
							item.width = cursor.getInt(12);
							item.height = cursor.getInt(13);
							item.rate = cursor.getInt(14);
							itemList.add(item);
						} while (cursor.moveToNext());
					}
				}
				finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return itemList;
	}
	
	/**
	 * Static header counter shared by all three group builders. Header ids therefore keep rising
	 * across builds and across activity instances rather than restarting at 1.
	 */
	private static volatile int dateGroupSeq = 1;
	
	/**
	 * Turns the full file list into grid entries, newest first. Each entry gets a date text and a
	 * header id shared by entries with the same date text. Items with a positive group id collapse
	 * into the first item seen for their folder and group pair, which counts its members. It
	 * returns null when there are no rows.
	 */
	private List<GridItem> buildAllGroups() {
		List<GridItem> itemList = queryAllFiles();
		List<GridItem> groupItems;
		
		if (itemList == null || itemList.size() == 0) {
			groupItems = null;
		}
		else { 
            //将文件数据按日期倒序排列
            Collections.sort(itemList, fileComparator);
			
			groupItems = new ArrayList<GridItem>();
			Map<String, Integer> groupMap = new HashMap<String, Integer>();
			Map<String, GridItem> picGroupMap = new HashMap<String, GridItem>();
			
			for (GridItem item : itemList) {
				Date date = new Date(item.time);
				item.dateText = StickyGridAdapter.DATE_FORMAT.format(date);
				
				String picGroupPK = item.folderId + "_" + item.groupId;
				GridItem picGroup = picGroupMap.get(picGroupPK);
				
			
				//需要不断更新itemCount
				if ((picGroup != null) && (item.groupId > 0)) {
					picGroup.itemCount++;
					continue;
				}
				
				// A new date text takes the next sequence value; later items on the same date
				// reuse it, so the sticky header groups them.
				if (! groupMap.containsKey(item.dateText)) {
					item.headerId = dateGroupSeq;
					groupMap.put(item.dateText, dateGroupSeq);
					dateGroupSeq++;
				}
				else {
					item.headerId = groupMap.get(item.dateText);
				}

				groupItems.add(item);
				
				if (item.groupId > 0) {
					picGroupMap.put(picGroupPK, item);	
					item.itemCount++;
				}
			}
			
			picGroupMap.clear();
		    groupMap.clear();
		}

		return groupItems;
	}
	
	/**
	 * Same grouping as buildAllGroups, applied to the DVREC rows. queryDvrFiles sets groupId to 0,
	 * so each row stays its own entry and only the date headers apply.
	 */
	private List<GridItem> buildDvrGroups() {
		List<GridItem> itemList = queryDvrFiles();
		List<GridItem> groupItems;
		
		if (itemList == null || itemList.size() == 0) {
			groupItems = null;
		}
		else { 
            //将文件数据按日期倒序排列
			Collections.sort(itemList, fileComparator);
			
			groupItems = new ArrayList<GridItem>();
			Map<String, Integer> groupMap = new HashMap<String, Integer>();
			Map<String, GridItem> picGroupMap = new HashMap<String, GridItem>();
			
			for (GridItem item : itemList) {
				Date date = new Date(item.time);
				item.dateText = StickyGridAdapter.DATE_FORMAT.format(date);
				
				String picGroupPK = item.folderId + "_" + item.groupId;
				GridItem picGroup = picGroupMap.get(picGroupPK);
				
                //需要不断更新itemCount
                if ((picGroup != null) && (item.groupId > 0)) {
					picGroup.itemCount++;
					continue;
				}
				
				if (! groupMap.containsKey(item.dateText)) {
					item.headerId = dateGroupSeq;
					groupMap.put(item.dateText, dateGroupSeq);
					dateGroupSeq++;
				}
				else {
					item.headerId = groupMap.get(item.dateText);
				}

				groupItems.add(item);
				
				if (item.groupId > 0) {
					picGroupMap.put(picGroupPK, item);	
					item.itemCount++;
				}
			}
			
			picGroupMap.clear();
		    groupMap.clear();
		}

		return groupItems;
	}

	/**
	 * Same grouping applied to the EMREC rows; groupId is again 0, so only the date headers take
	 * effect.
	 */
	private List<GridItem> buildEmergencyGroups() {
		List<GridItem> itemList = queryEmergencyFiles();
		List<GridItem> groupItems;
		
		if (itemList == null || itemList.size() == 0) {
			groupItems = null;
		}
		else { 
            //将文件数据按日期倒序排列
			Collections.sort(itemList, fileComparator);
			
			groupItems = new ArrayList<GridItem>();
			Map<String, Integer> groupMap = new HashMap<String, Integer>();
			Map<String, GridItem> picGroupMap = new HashMap<String, GridItem>();
			
			for (GridItem item : itemList) {
				Date date = new Date(item.time);
				item.dateText = StickyGridAdapter.DATE_FORMAT.format(date);
				
				String picGroupPK = item.folderId + "_" + item.groupId;
				GridItem picGroup = picGroupMap.get(picGroupPK);
				
                //需要不断更新itemCount
                if ((picGroup != null) && (item.groupId > 0)) {
					picGroup.itemCount++;
					continue;
				}
				
				if (! groupMap.containsKey(item.dateText)) {
					item.headerId = dateGroupSeq;
					groupMap.put(item.dateText, dateGroupSeq);
					dateGroupSeq++;
				}
				else {
					item.headerId = groupMap.get(item.dateText);
				}

				groupItems.add(item);
				
                if (item.groupId > 0) {
					picGroupMap.put(picGroupPK, item);	
					item.itemCount++;
				}
			}
			
			picGroupMap.clear();
		    groupMap.clear();
		}

		return groupItems;
	}
	
	/**
	 * Starts the background sync unless one is still alive. In direct mode the thread fetches the
	 * root listing itself and gives up quietly if there is no reply. Otherwise it uses the listing
	 * that onDataReceived stored before calling here. Only folders that end in DVREC or EMREC,
	 * start with three digits and are eight characters long are passed to syncFolders.
	 */
	private void startSyncThread() throws JSONException {
	    
	    /**
	     * 一个Thread对象只能被start()一次，
	     * 已有同步线程在运行时不再重复创建
	     */
		if (syncThread != null && syncThread.isAlive()) {
			return;
		}

		syncThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (app.deviceClient.isDirectConnected()) {
						JSONObject reply = app.deviceClient.sendCommandSync(1282, "/tmp/fuse_d/DCIM/", null, null, -1L);
	                
	                	if (reply == null) {
	                		syncing = false;
	                		return;
	                	}

						// syncing is set only once a reply exists, so a failed direct request
						// leaves the screen out of sync mode.
						syncing = true;
	                	listing = reply.optJSONArray("listing");
					}

					TreeMap<String, FolderItem> folders = new TreeMap<String, FolderItem>();
					
					if (listing != null) {
						JSONObject object;
						JSONArray fileArray = listing;
						String folderName;
						Iterator<String> fileKeys;
						int count = fileArray.length();
						
						for (int i = 0; i < count; i++) {
							if (finishing) {
								syncing = false;
								return;
							}
							
							object = fileArray.getJSONObject(i);							
							fileKeys = object.keys();
							
							if (fileKeys.hasNext()) {
								folderName = fileKeys.next().toString();
								
								// For example, "100DVREC" passes, while "DCIMDVREC" fails the
								// digit test and "1000EMREC" fails the length test.
								if ((folderName.endsWith("DVREC") || folderName.endsWith("EMREC")) &&
									folderName.substring(0, 3).matches("\\d+") && folderName.length() == 8) {
									FolderItem folder = new FolderItem();
									
									folder.name = folderName;
									folders.put(folder.name, folder);
								}
							}
						}
					}
					
					syncFolders(folders);
				}
				catch (JSONException e) {
					// A malformed listing ends the sync and hides the loading state; the rows
					// written so far stay.
					syncing = false;
					setLoadingOnUi(false);
				}
			}
		}, "syncFileThread");
		syncThread.start();
	}
	
	@Override
	public Bitmap loadThumbnail(GridItem item, boolean cached) {
		return loadCachedThumbnail(item);
	}

	@Override
	public List<GridItem> getItems(int groupId, int bucketId) {		
		if (groupId > 0) {
			return queryFilesInFolder(groupId, bucketId);
		}
		else if (bucketId == -1) {
			return buildDvrGroups();
		}
		else if (bucketId == -2) {
			return buildEmergencyGroups();
		}
		else {
			return buildAllGroups();
		}
	}

	public void applyTint(ColorStateList colorStateList) {
	}

	/**
	 * Refused with a toast while syncing. Otherwise DeleteTask runs deleteItem for each selected
	 * item on decoderExecutor, then resets the selection and refreshes the fragments on the UI
	 * thread.
	 */
	public void deleteFiles(LongSparseArray<GridItem> items, String msg_id) {
		
		if (isSyncing()) {
			ToastUtil.show(this, getString(R.string.file_sync_not_delete));
			return;
		}
		
		DeleteTask delTask = new DeleteTask(this, decoderExecutor, new DeleteTask.DeleteTaskListener() {
			
			@Override
			public void onComplete(int successCount, int total) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentFragment.resetSelection();
						notifyListeners(currentFragment, true);
					}
				});
			}
			
			@Override
			public boolean deleteItem(GridItem item) {
				boolean result = false;
				// The local row is deleted before the device is asked. It is gone even when the
				// remote delete fails, and only the remote result decides success.
				FileRepository.getInstance().deleteFile(item.id);
				String filename = FileRepository.getRemotePath(item.folderId, item.name, item.type, true);
				int rval;
				
				
				if (app.deviceClient.isDirectConnected()) {					
					JSONObject reply = app.deviceClient.sendCommandSync(1281, filename, null, null, 2000L);
					// A missing reply counts as -1, and any rval other than 0 counts as a failed
					// item.
					rval = (reply != null) ? reply.optInt("rval") : -1;
				}
				else {
					rval = sendCommandAndWait(1281, filename, null, 2000);
				}

				result = (rval == 0) ? true : false;
				
				return result;
			}
		}, items);
		
		delTask.start(msg_id);
	}
	
	

	/**
	 * Downloads one file through the activity's DownloadManager with a cancellable progress
	 * dialog. It returns early when a local file of exactly the expected length exists or when
	 * storage is short.
	 */
	public void downloadFile(FileItem item, boolean largeFile) {
		// If the whole target file already exists locally, nothing is downloaded.
		String filepath = largeFile ? FileRepository.getLargeFilePath(item.id, item.name, item.type, item.folderId) :
			FileRepository.getSmallFilePath(item.id, item.name, item.type, item.folderId);
		File file = new File(filepath);
		final DownloadJob job;
		long filesize;
		
		if (file.isFile() && file.length() == FileRepository.getFileSize(item, largeFile)) {
			ToastUtil.show(this, R.string.file_exist);
			return;
		}
		
		filesize = FileRepository.getFileSize(item, largeFile);
		
		if (!Util.checkStorageSpace(this, filesize)) {
			return;
		}
		
		job = new DownloadJob();
        downloadDialog = new ProgressDialog(this, getResources().getString(R.string.download_to_local),
				getResources().getString(R.string.cancel), (int) (filesize >> 10), false, false, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						downloadDialog.dismiss();
						
						if (job != null) {
							job.cancel();
						}
					}
				});
		
		downloadDialog.setProgress(0, true);
		downloadDialog.show();

		job.fileInfo = item;
		job.largeFile = largeFile;
		downloader.enqueue(job);
	}

	@Override
	public void addListener(FragmentListener listener) {
		// Listeners are deduplicated by identity, so adding the same fragment twice does not make
		// notifyListeners call it twice.
		if (listener == null) {
			return;
		}
		
		Iterator<FragmentListener> listeners = fragmentListeners.iterator();
		
		while (listeners.hasNext()) {
			if (listeners.next() == listener) {
				return;
			}
		}
		
		fragmentListeners.add(listener);
	}

	@Override
	public void onFragmentAttached(BaseFragment fragment) {
		this.currentFragment = fragment;
	}

	@Override
	public void showFragment(BaseFragment fragment, String title) {
		if (currentFragment == fragment) {
			topbar.setTitle(title);
			selectCountView.setText(title);
		}
	}

	/**
	 * Calls every registered listener from the last to the first. A listener that removes itself
	 * during the call does not shift the ones still to be visited. A null fragment is passed by
	 * the sync and delete paths to mean a data change rather than a particular fragment.
	 */
	public void notifyListeners(final BaseFragment fragment, final boolean onResume) {
        final int size = fragmentListeners.size();
        
        if (size < 1) {
        	return;
        }
        
        for (int i = size - 1; i >= 0; i--) {
        	fragmentListeners.get(i).onFragmentChanged(fragment, onResume);
        }
	}

	@Override
	public void onProgress(final DownloadJob job) {
        if (downloadDialog == null || !downloadDialog.isShowing()) {
			return;
		}
		
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadDialog.setProgress((int) (job.downloadedSize >> 10), true);
                // Completion is detected here rather than in onAllFinished: a positive total that
                // equals the downloaded size marks the item as downloaded and flags the album as
                // changed for other screens.
                if ((job.totalSize == job.downloadedSize) && (job.totalSize > 0)) {
                	job.fileInfo.downloadState = 1;
                	job.status = DownloadStatus.FINISHEED;
                	DomorApplication.getInstance().albumChanged = true;
                	downloadDialog.dismiss();
                }
            }
        });
	}

	/**
	 * Always offers the large files with no size choice. The selection is copied into
	 * app.downloadData.fileItems first, because DownloadActivity reads the list from there.
	 */
	public boolean downloadAll(LongSparseArray<GridItem> items) {
		DomorApplication application = (DomorApplication) getApplication();
		
		if (application.downloadData.fileItems == null) {
			application.downloadData.fileItems = new ArrayList<FileItem>();
		}
		
		application.downloadData.fileItems.clear();
		MediaFileSize sizes = collectSizes(items, true);
		currentFragment.resetSelection();
		checkSpaceAndDownload(true, sizes);
		return true;
	}

	/**
	 * Asks for large or small files only when their totals differ. With single set, the first
	 * collected item goes through downloadFile instead of DownloadActivity. The selection is reset
	 * before the dialog, so the choice relies on the copied fileItems list.
	 */
	public boolean downloadSelected(final LongSparseArray<GridItem> items, final boolean single) {
		final DomorApplication application = (DomorApplication) getApplication();
		
		if (application.downloadData.fileItems == null) {
			application.downloadData.fileItems = new ArrayList<FileItem>();
		}
		
		application.downloadData.fileItems.clear();
		
		final MediaFileSize sizes = collectSizes(items, true);
		currentFragment.resetSelection();
		
		// Equal totals mean no item has a smaller variant, so the large download starts without
		// asking.
		if (sizes.largeSize == sizes.smallSize) {
			if (single) {
				downloadFile(application.downloadData.fileItems.get(0), true);
			}
			else {
				checkSpaceAndDownload(true, sizes);
			}
		}
		else {
			String phoneFreeSize = String.format(getString(R.string.phone_free_space), 
					FileRepository.getInstance().formatSize(this, FileRepository.getFreeSpace()));
			CharSequence title = sizes.hasOversizeVideo ? Util.formatTitleWithTwoSubtitles(this, 
					R.string.download_File_type, getString(R.string.can_not_process_video), phoneFreeSize) :
						Util.formatTitleWithSubtitle(this, R.string.download_File_type, phoneFreeSize);

			// A zero small total passes null for that option.
			CharSequence smallSize = sizes.smallSize == 0 ? null : Util.formatTitleWithSubtitle(this,
					R.string.download_smallFile , FileRepository.getInstance().formatSize(this, sizes.smallSize));

			CharSequence largeSize = Util.formatTitleWithSubtitle(this,
					R.string.download_largeFile, FileRepository.getInstance().formatSize(this, sizes.largeSize));
			
			DialogHelper.showDialog(this, title, smallSize, largeSize, true, true, null, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case 0:
						DialogHelper.dismissDialog(S1CCameraAlbum.this);

						if (single) {
							downloadFile(application.downloadData.fileItems.get(0), true);
						}
						else {
							checkSpaceAndDownload(true, sizes);
						}
						break;
					case 1:
						DialogHelper.dismissDialog(S1CCameraAlbum.this);

						if (single) {
							downloadFile(application.downloadData.fileItems.get(0), false);
						}
						else {
							checkSpaceAndDownload(false, sizes);
						}
						break;					
					default:
						break;
					}
				}
			});
		}
		
		return true;
	}

	@Override
	protected boolean onNotifyReceived(JSONObject notify) {
		return false;
	}

	@Override
	protected boolean onDataReceived(JSONObject data, int msgId, int errorCode) {
		lastResult = errorCode;

		if (errorCode == 0) {			
			switch (msgId) {
			case 1281:
				waitObject.signal();
				return false;
			case 1282:
				try {
					listing = data.getJSONArray("listing");
					
					if (!listingLoaded) {
						// listingLoaded is set after the thread starts, so every later 1282 reply
						// is treated as a folder listing for loadFolder.
						startSyncThread();
						listingLoaded = true;
					}
					else {
						waitObject.signal();
					}

					return true;
				}
				catch (JSONException e) {
					// A 1282 reply without a listing array falls through to default and returns
					// false without signalling.
					e.printStackTrace();
				}
			default:
				break;
			}
		} else if (msgId == 1282 && listingLoaded) {
			// A refused folder listing still wakes loadFolder, with no listing to sync.
			listing = null;
			// Clearing listing first makes loadFolder see null and leave the folder's rows
			// unchanged rather than emptying them.
			waitObject.signal();
		}

		return false;
	}

	private ArrayList<FragmentListener> fragmentListeners = new ArrayList<FragmentListener>();
	private WaitObject waitObject = new WaitObject();

	/**
	 * Falls back to FileRepository's stored thumbnail data when the database has no blob. It
	 * returns null when that data is missing too.
	 */
	public Bitmap loadThumbnailFromFile(GridItem item, boolean large) {
		FileRepository fileRepo = FileRepository.getInstance();
		byte [] data = fileRepo.getThumbnailData(item, large);
		Bitmap bitmp = null;
		
		if (data != null) {
        	BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length);
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Config.RGB_565;
			options.inSampleSize = options.outWidth > options.outHeight ? options.outHeight / 320 : options.outWidth / 320;
			bitmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		
		return bitmp;
	}

	@Override
	public void removeListener(FragmentListener listener) {
		if (listener != null) {
			fragmentListeners.remove(listener);
		}
	}

	@Override
	public void onError(DownloadJob job) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
            }
        });
	}

	@Override
	public void setLoading(boolean loading) {
		if (loading) {
			if (currentFragment instanceof S1CCameraGridFragment) {
				if (currentFragment.isSelecting()) {
					bottomBar.setVisibility(View.VISIBLE);
				}
			}
			else {
				bottomBar.setVisibility(View.VISIBLE);
			}
		}
		else {
			bottomBar.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isActive(BaseFragment fragment) {
		return (currentFragment == fragment);
	}

	public void setTopbarVisibility(int visibility) {
        leftButton.setVisibility(visibility);
	}

    /**
     * Select mode locks paging so that the selection stays on one tab. It also shows the count
     * title in place of the tabs and swaps the back view for the selected select icon;
     * hideSelectMode reverses each step.
     */
    public void showSelectMode(BaseFragment fragment) {
		bottomBar.setVisibility(View.VISIBLE);
		viewPager.setLocked(true);
		selectCountView.setVisibility(View.VISIBLE);
		tabStrip.setVisibility(View.INVISIBLE);
		selectIcon.setSelected(true);
		backView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCancelled(DownloadJob job) {
		
	}

	@Override
	public void setBusy(boolean isBusy) {
		if (isBusy) {
			middleButton.setVisibility(View.VISIBLE);
		}
		else {
			middleButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean requestThumbnail(GridItem item, boolean large) {		
		Bitmap bitmp = null;
		boolean success;
		
		String key = getItemKey(item);
		
		success = imageCache.getImageData(key, 2, item.time, item.size) != null;
		
		if (!success) {
			bitmp = loadThumbnailFromDb(item);
			
			if (bitmp == null) {
				bitmp = loadThumbnailFromFile(item, large);
			}
			
			if (bitmp != null) {
				bitmp = Util.squareThumbnail(bitmp, 320, true);
			}
			else {
		        Logger.debug(TAG, "file = " + item.name);
			}
			
			if (bitmp != null) {
				byte [] data = BitmapCodec.compressToBytes(bitmp);
				imageCache.putImageData(key, 2, data, item.time, item.size);									
			}
		}

		return bitmp != null;
	}

	public void setSelectIconVisibility(int visibility) {
		if (visibility == View.VISIBLE) {
			selectIcon.setVisibility(View.VISIBLE);
		}
		else {
			selectIcon.setVisibility(View.GONE);
		}		
	}

	public void hideSelectMode(BaseFragment fragment) {
		bottomBar.setVisibility(View.GONE);
		viewPager.setLocked(false);
		selectCountView.setVisibility(View.GONE);
		tabStrip.setVisibility(View.VISIBLE);
		selectIcon.setSelected(false);
		backView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setRefreshing(boolean isRefreshing) {		
		
		if (!isSyncing()) {
			if (isRefreshing) {
				selectIcon.setVisibility(View.VISIBLE);
			}
			else {
				selectIcon.setVisibility(View.GONE);
			}
		}
	}

	public void setBackViewVisibility(int visibility) {
		
		if (visibility == View.VISIBLE) {
			backView.setVisibility(View.VISIBLE);
		}
		else {
			backView.setVisibility(View.GONE);
		}
	}

	public void setBottomLeftEnabled(boolean enable) {
		leftButton.setEnabled(enable);
	}

	public void onEmptyIntA(int message) {
		
	}

	public void setBottomRightEnabled(boolean enable) {
		rightButton.setEnabled(enable);
	}

	@Override
	public void onAllFinished() {
	}

	@Override
	public void finish() {
		finishing = true;
		super.finish();
	}
	
	public void setTitleColor(int color) {
		selectCountView.setTextColor(color);
	}

	public void setSelectedState(boolean selected) {
		selectIcon.setSelected(selected);
	}

	@Override
	public void setNavigationVisible(boolean isVisible) {	
		
		if (isVisible) {
			if (currentFragment instanceof S1CPhotoViewFragment) {
				topbar.setVisibility(View.VISIBLE);
			}
		}
		else {
			topbar.setVisibility(View.GONE);
		}
	}

    /**
     * Shows the select icon while loading and hides it otherwise. Either way it stops the spinner
     * if it is visible.
     */
    public void setLoadingVisible(boolean isLoading) {
    	if (isLoading) {
    		selectIcon.setVisibility(View.VISIBLE);
    	}
    	else {
    		selectIcon.setVisibility(View.GONE);
    	}    	
    	
    	if (loadingView.getVisibility() == View.VISIBLE) {
    		loadingAnimation.stop();
    		loadingView.setVisibility(View.GONE);
    	}
    }

	/**
	 * From a photo view, returns to the grid of the current page and restores its bars. Otherwise
	 * it lets the current fragment clear its own state; the activity is not finished here.
	 */
	public void navigateBack() {
		if (currentFragment instanceof S1CPhotoViewFragment) {
			currentFragment.onClear();
			onFragmentAttached(gridFragments[viewPager.getCurrentItem()]);
			setLoading(false);
			setRefreshing(true);
			setNavigationVisible(false);
		}
		else {
			currentFragment.onClear();
		}
	}

	@Override
	public void onBackPressed() {
		navigateBack();
	}

	/**
	 * The bottom buttons and icons are routed to the current fragment; the select icon acts only
	 * when the fragment has items.
	 */
	@Override
	public void onClick(View v) {
		if (leftButton == v) {
			currentFragment.onDataReady();
		}
		else if (rightButton == v) {
			currentFragment.onRefresh();
		}
		else if (middleButton == v) {
			currentFragment.loadData();
		}
		else if (backView == v) {
			currentFragment.onClear();
		}
		else if (selectIcon == v) {
			if (currentFragment.getItemCount() > 0) {
				currentFragment.refreshView();
			}
		}
	}

	/**
	 * Pages over the two fixed grid fragments, using their drawables as tab icons. It is also the
	 * tab strip's page listener, so a page change makes that grid the current fragment.
	 */
	private class AlbumPagerAdapter extends FragmentStatePagerAdapter 
		implements OnPageChangeListener, PagerSlidingTabStrip.IconProvider {

		private FragmentManager fragmentManager;
		
		public AlbumPagerAdapter(FragmentManager fragmentManager, Context context) {
			super(fragmentManager);
			
			this.fragmentManager = fragmentManager;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			onFragmentAttached(gridFragments[position]);
			gridFragments[position].updateEmptyState();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public Fragment getItem(int position) {
			Bundle bundle;
			
			bundle = new Bundle();

			if (position == 0) {
				bundle.putInt("bucket_id", BucketId.RECORD_BUCKET);
			}
			else {
				bundle.putInt("bucket_id", BucketId.EMERGENCY_BUCKET);
			}
			
			gridFragments[position].setArguments(bundle);
			return gridFragments[position];
		}

		@Override
		public int getCount() {
			return tabIcons.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
	        // The title is the icon's resource id as text; the tab strip shows icons through
	        // getPageIconResId.
	        return String.valueOf(tabIcons[position]);
		}

		@Override
		public int getPageIconResId(int position) {
			return tabIcons[position];
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishing = false;
		setContentView(R.layout.s1c_camera_album);
		topbar = (Topbar) findViewById(R.id.topbar_photoview);
        topbar.setOnTopbarClickListener(new Topbar.TopbarListener() {
            @Override
            public void onTopbarRightClick() {

            }

            @Override
            public void onTopbarLeftClick() {
                navigateBack();
            }
        });

		downloader = new DownloadManager(DomorApplication.getInstance(), this);

		imageCache = ((GalleryAppProvider) getApplication()).getImageCacheService();
		database = FileRepository.getInstance().getDatabase();
		
		// Created before the fragments because setExecutors passes both pools to each grid.
		decoderExecutor = new ThreadPoolExecutor(2, 2, 10L, 
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), 
                new NamedThreadFactory("decoder_thread-pool-", 10));

        thumbnailExecutor = new ThreadPoolExecutor(1, 1, 10, 
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), 
                new NamedThreadFactory("create_thumbnails_thread-pool-", 10));

		selectCountView = (TextView) findViewById(R.id.text_select_count);

        gridFragments = new S1CCameraGridFragment[2];
        
    	for (int i = 0; i < gridFragments.length; i++) {
    		gridFragments[i] = new S1CCameraGridFragment();
    		gridFragments[i].setTabIndex(i);
    		gridFragments[i].setExecutors(decoderExecutor, thumbnailExecutor);
    	}
        
		fragmentManager = getSupportFragmentManager();
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (LockViewPager) findViewById(R.id.local_album_viewpager);
		viewPager.setPageMargin(Util.dpToPx(this, 4.0F));
		viewPager.setOffscreenPageLimit(1);
		viewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(R.color.light_backgroud)));
		
		if (pagerAdapter == null) {
			pagerAdapter = new AlbumPagerAdapter(fragmentManager, this);
		}
		
		// Filled before setAdapter, since the adapter's getCount reads its length.
		tabIcons = new Integer[2];
		tabIcons[0] = R.drawable.icn_tab_online_record;
		tabIcons[1] = R.drawable.icn_tab_online_emergency;

		viewPager.setAdapter(pagerAdapter);
		viewPager.setBackgroundColor(0);
		viewPager.setCurrentItem(0);
		tabStrip.setOnPageChangeListener(pagerAdapter);
		tabStrip.setViewPager(viewPager);
		tabStrip.setBackgroundResource(R.color.light_backgroud);
		tabStrip.setTextSize(18);
		tabStrip.setMessageCount(null);
		tabStrip.setDividerColorResource(R.color.light_backgroud);
		tabStrip.setTextColorResource(android.R.color.white);
		tabStrip.setIndicatorHeight(Util.dpToPx(this, 3.0F));
		tabStrip.setIndicatorPadding(Util.dpToPx(this, 5.0F));
		tabStrip.setIndicatorColorResource(R.color.online_video_tab_text_color);
		// Initial rows come straight from queryDvrFiles and queryEmergencyFiles; either may be
		// null when the matching folders are not yet known.
		gridFragments[0].setItems(queryDvrFiles());
		gridFragments[1].setItems(queryEmergencyFiles());
		onFragmentAttached(gridFragments[0]);

		leftButton = findViewById(R.id.btn_bottom_left);
		rightButton = findViewById(R.id.btn_bottom_right);
		middleButton = findViewById(R.id.btn_bottom_middle_img);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		middleButton.setOnClickListener(this);
		bottomBar = findViewById(R.id.bottombar);
		backView = findViewById(R.id.image_back);
		selectIcon = (ImageView) findViewById(R.id.icn_select);
		backView.setOnClickListener(this);
		selectIcon.setOnClickListener(this);
		loadingView = (ImageView) findViewById(R.id.loading);
		loadingAnimation = (AnimationDrawable) loadingView.getBackground();
		selectCountView = (TextView) findViewById(R.id.text_select_count);
		
		if (DeviceUtils.isStatusNormal()) {
			// Set before the request, so deletes are refused and the loading state shows from the
			// start.
			syncing = true;
			
	        if (! app.deviceClient.isDirectConnected()) {
				// The screen listens before it sends: the camera may answer before onResume.
				registerListener();
				sendCommand(1282, "/tmp/fuse_d/DCIM/", null);
	        } else {
	        	try {
					startSyncThread();
				}
	        	catch (JSONException e) {
					e.printStackTrace();
				}
	        }
		}
	}

	@Override
	public void onDestroy() {
		waitObject.setWaiting(false);
		hideLoading();
		super.onDestroy();
		
        if (decoderExecutor != null) {
            decoderExecutor.getQueue().clear();
            decoderExecutor.shutdown();
        }

        if (thumbnailExecutor != null) {
            thumbnailExecutor.getQueue().clear();
            thumbnailExecutor.shutdown();
        }
	}
	
	/**
	 * A delete elsewhere triggers a full refresh of the fragments.
	 */
	public void onEvent(CameraFileDeleteEvent event) {
		notifyListeners(null, true);
	}

	/**
	 * Starts the spinner only if it is hidden, so repeated calls do not restart the animation; the
	 * select icon is hidden while loading.
	 */
	public void showLoading() {
		if (loadingView.getVisibility() != View.VISIBLE) {
			loadingAnimation.start();
			loadingView.setVisibility(View.VISIBLE);
		}
		
		selectIcon.setVisibility(View.GONE);
	}
	
	public void hideLoading() {
		if (loadingView.getVisibility() == View.VISIBLE) {
			loadingAnimation.stop();
			loadingView.setVisibility(View.GONE);
		}
		
		selectIcon.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Brings the spinner in line with the syncing flag, for example when a fragment resumes during
	 * a sync.
	 */
	public void updateLoading() {
		if (isSyncing()) {
			showLoading();
		}
		else {
			hideLoading();
		}
	}

	public boolean isSyncing() {
		return syncing;
	}

	public boolean isBottomBarShown() {
		return (bottomBar.getVisibility() == View.VISIBLE);
	}

}
