/*
 * Keeps one shared manager that decides whether a camera firmware upgrade is offered and whether
 * the downloaded file is ready to install. The camera type, firmware version and optional hardware
 * version are parsed from device JSON into DevicesUpgradeSharePreference. checkUpgrade sends them
 * to the server, keeps the returned CameraUpgradeInfo in memory and as a serialized private file,
 * and sets the firmware path from its download URL. Each outcome is written to the static
 * upgradeStatus and posted through EventBusUtils. isFirmwareReady compares the saved info with the
 * stored device values and checks the local file's MD5, deleting a file whose hash does not match.
 */
package com.oblatix.sports.device.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.MD5;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.device.data.CloseEvent;
import com.oblatix.sports.http.RetrofitApiClient;
import com.oblatix.sports.noconfusion.request.CameraUpgradeInfoRequest;
import com.oblatix.sports.noconfusion.response.BaseCameraUpgradeInfo;
import com.oblatix.sports.noconfusion.response.CameraUpgradeInfo;
import com.oblatix.sports.social.eventbus.base.EventBusUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirmwareUpgradeManager {
	private Context context;
	/**
	 * In-memory copy of the last server answer; when it is null, getUpgradeInfo and
	 * isFirmwareReady fall back to the serialized file.
	 */
	private CameraUpgradeInfo upgradeInfo;
	private static FirmwareUpgradeManager instance = null;
	/**
	 * Last status code posted with each firmware event, starting at -1; static so any screen can
	 * read the latest outcome without holding this object.
	 */
	public static volatile int upgradeStatus = -1;
	/**
	 * Cleared when the server returns info with an empty id, or when the stored firmware version
	 * or camera type is missing.
	 */
	public static volatile boolean upgradeEnabled = false;

	// Derives the local firmware file path from the file name in the download URL.
	private void updateFilePath(CameraUpgradeInfo updateInfo) {
		// Keeps everything after the last File.separator, e.g. url ".../fw/cam_v2.bin" gives
		// "cam_v2.bin" appended to firmwareDir; with no separator lastIndexOf is -1 and the whole
		// URL is used, and a null or empty URL leaves firmwarePath as it was.
		if (updateInfo != null && !TextUtils.isEmpty(updateInfo.url)) {
			String url = updateInfo.url;
			String fileName = url.substring(
					url.lastIndexOf(File.separator) + 1, url.length());
			FileRepository.firmwarePath = FileRepository.firmwareDir
					+ fileName;
		}
	}

	/**
	 * Returns the object made by getInstance(Context), or null until that has been called once;
	 * checkUpgrade relies on it already existing.
	 */
	public static FirmwareUpgradeManager getInstance() {
		return instance;
	}

	/**
	 * Synchronized lazy creation; the first Context passed is kept for the singleton's whole life
	 * and later arguments are ignored.
	 */
	public static synchronized FirmwareUpgradeManager getInstance(Context context) {
		if (instance == null) {
			instance = new FirmwareUpgradeManager(context);
		}
		return instance;
	}

	/**
	 * True only when both the firmware version and the camera type are stored; the hardware
	 * version is optional here.
	 */
	private boolean hasSavedDeviceInfo() {
		if (!TextUtils.isEmpty(DevicesUpgradeSharePreference.getFirmwareVersion(context))
				&& !TextUtils.isEmpty(DevicesUpgradeSharePreference.getCameraType(context))) {
			return true;
		}
		return false;
	}

	public volatile boolean isChecking = false;
	/**
	 * checkUpgrade treats the server's info as usable only while this is 0.
	 */
	private int retryCount;
    public AsyncTask<Void, Void, CameraUpgradeInfo> checkTask;
	/** The download DeviceFirmWareService runs, and the user's cancel of it. */
	public volatile Future<?> downloadTask;
	public volatile boolean isCanceled;

	/**
	 * Needs a stored firmware version and camera type, otherwise posts status 2 at once with no
	 * request. The request is asynchronous, so the status is set later in the callback: 1 on
	 * network failure or a null body, 2 for an empty id or no usable update, 7 when the matching
	 * file is already on disk and valid, and 3 when an upgrade is available, followed by 4 in auto
	 * mode when space allows.
	 */
	public void checkUpgrade(final boolean autoUpgradeMode) {
		final String savedVersion = DevicesUpgradeSharePreference
				.getFirmwareVersion(context);
		final String savedModelName = DevicesUpgradeSharePreference
				.getCameraType(context);
		final String savedHWVersion = DevicesUpgradeSharePreference
				.getHardwareVersion(context);
		if (!TextUtils.isEmpty(savedVersion)
				&& !TextUtils.isEmpty(savedModelName)) {

			Callback<BaseCameraUpgradeInfo> callback = new Callback<BaseCameraUpgradeInfo>() {

				@Override
				public void onFailure(Call<BaseCameraUpgradeInfo> call, Throwable throwable) {
					throwable.printStackTrace();
					upgradeStatus = 1;
					EventBusUtils.postFirmWareDownloadEvent(upgradeStatus, 0);
				}

				@Override
				public void onResponse(Call<BaseCameraUpgradeInfo> call, Response<BaseCameraUpgradeInfo> response) {
					BaseCameraUpgradeInfo info = response.body();
					if (info == null) {
						upgradeStatus = 1;
						EventBusUtils.postFirmWareDownloadEvent(upgradeStatus, 0);
					} else {
						// The body's info replaces the in-memory copy even when it is null, so a
						// later getUpgradeInfo falls back to the saved file.
						upgradeInfo = info.upgradeInfo;
						if (retryCount == 0 && upgradeInfo != null) {
							// 有信息
                            if (upgradeInfo != null && TextUtils.isEmpty(upgradeInfo.id)) {
                                // An empty id means nothing is offered, so the saved file and
                                // firmwarePath are left untouched.
                                upgradeStatus = 2;
								upgradeEnabled = false;
                                EventBusUtils.postFirmWareDownloadEvent(upgradeStatus, 0);
                            } else {


								// Saving first also refreshes firmwarePath from the new URL, so
								// isFirmwareReady below checks the file that belongs to this
								// version.
								saveUpgradeInfo(upgradeInfo);
								// Status 7 takes priority over 3: if the file on disk already
								// matches this info, no download is offered.
								if (isFirmwareReady()) {
									upgradeStatus = 7;
									EventBusUtils.postFirmWareDownloadEvent(upgradeStatus, 0);
								} else if (hasSavedDeviceInfo()
										&& isVersionCompatible(DevicesUpgradeSharePreference
										.getFirmwareVersion(context))) {
									// Goes through the static instance, so the flag is written
									// with the singleton's context and a CloseEvent(true) is
									// posted.
									FirmwareUpgradeManager
											.getInstance()
											.setUpgradeFlag(true);
									// 有更新
									upgradeStatus = 3;
									EventBusUtils.postFirmWareDownloadEvent(upgradeStatus, 0);
									if (autoUpgradeMode) {
										// Status 4 follows 3 only when the info cannot be read or
										// Util.hasSpaceFor reports room for fileSize; otherwise
										// status 3 stays the last one posted.
										if (getUpgradeInfo() == null
												|| Util.hasSpaceFor(Long
												.valueOf(getUpgradeInfo().fileSize))) {
											upgradeStatus = 4;
											EventBusUtils
													.postFirmWareDownloadEvent(upgradeStatus, 0);
										}
									}
								} else {
									upgradeStatus = 2;
									EventBusUtils
											.postFirmWareDownloadEvent(upgradeStatus, 0);
								}
							}
						} else {
                            // Reached when the body carries no info or retryCount is non-zero;
                            // resultCode 0 maps to status 2 and any other code to 1.
                            if(info.resultCode == 0){
                                //请求成功，检测更新
                                upgradeStatus = 2;
                                EventBusUtils
                                        .postFirmWareDownloadEvent(upgradeStatus, 0);
                            }else {
                                upgradeStatus = 1;
                                EventBusUtils
                                        .postFirmWareDownloadEvent(upgradeStatus, 0);
                            }
						}
					}
				}
			};
			// The hardware version is sent as read, without an emptiness check.
			CameraUpgradeInfoRequest request = new CameraUpgradeInfoRequest();
			request.cameraType = savedModelName;
			request.version = savedVersion;
			request.deviceVersion = savedHWVersion;
			RetrofitApiClient.getService().getCameraUpgradeInfo(request.getMap()).enqueue(callback);
		} else {
			// 版本信息不完整
			new CameraUpgradeInfo();
			upgradeStatus = 2;
			upgradeEnabled = false;
			EventBusUtils.postFirmWareDownloadEvent(upgradeStatus, 0);
		}
	}

	/**
	 * Loads the saved info if none is in memory, then requires in order: stored device info, a
	 * version newer than the stored firmware, the same camera type, and a matching hardware
	 * version when the info names one; an empty deviceVersion skips that check. The first failed
	 * step gives false, and only a passing chain reaches the file check.
	 */
	public boolean isFirmwareReady() {
		boolean isValid;
		if (upgradeInfo == null) {
			upgradeInfo = getUpgradeInfo();
		}
		if (upgradeInfo == null || !hasSavedDeviceInfo()) {
			isValid = false;
		} else if (TextUtils.isEmpty(upgradeInfo.version)
				|| !isNewerVersion(
						DevicesUpgradeSharePreference.getFirmwareVersion(context),
						upgradeInfo.version)) {
			isValid = false;
		} else if (TextUtils.isEmpty(upgradeInfo.cameraType)
				|| !upgradeInfo.cameraType
						.equals(DevicesUpgradeSharePreference.getCameraType(context))) {
			isValid = false;
		} else if (TextUtils.isEmpty(upgradeInfo.deviceVersion)) {
			isValid = isFileValid(upgradeInfo);
		} else if (!upgradeInfo.deviceVersion.equals(DevicesUpgradeSharePreference.getHardwareVersion(context))) {
			isValid = false;
		} else {
			isValid = isFileValid(upgradeInfo);
		}

		Logger.debug("getFirmWareIsDownLoaded", "getFirmWareIsDownLoaded info = "+Boolean.toString(isValid));

		return isValid;
	}

	public FirmwareUpgradeManager(Context context) {
		this.context = context;
	}

	/**
	 * Checks the file at FileRepository.firmwarePath, not a path from the argument, so
	 * firmwarePath must already follow this info's URL. When getFileMd5 returns an empty string or
	 * a hash that differs from info.md5 (compared ignoring case) the file is deleted; a missing
	 * file just gives false.
	 */
	public boolean isFileValid(CameraUpgradeInfo upgradeInfo) {
		boolean isValid = false;
		if (upgradeInfo != null) {
			File file = new File(FileRepository.firmwarePath);
			if (file.exists() && file.isFile()) {
				String md5code = MD5.getFileMd5(file);
				if (!TextUtils.isEmpty(md5code)) {
					if (upgradeInfo.md5.equalsIgnoreCase(md5code)) {
						isValid = true;
					} else {
						deleteFile(file);
					}
				} else {
					deleteFile(file);
				}
			}
		}
		return isValid;
	}
	
	/**
	 * Deletes only an existing regular file; a directory, a missing path or a failed delete gives
	 * false.
	 */
	public boolean deleteFile(File file){
		boolean result = false;
		if (file.exists() && file.isFile()) {
			result = file.delete();
		}
		return result;
	}

	/**
	 * False only when the version is non-empty, no hardware version is stored, and the string has
	 * the length of "3.0.0" and sorts before it character by character, e.g. "2.9.9" gives false
	 * and "3.1.0" gives true.
	 */
	public boolean isVersionCompatible(String version) {
		boolean isCompatible = false;
		if (TextUtils.isEmpty(version)) {
			isCompatible = true;
		} else if (!TextUtils.isEmpty(DevicesUpgradeSharePreference.getHardwareVersion(context))) {
			isCompatible = true;
		} else if (version.length() != "3.0.0".length()) {
			isCompatible = true;
		} else if (version.compareTo("3.0.0") >= 0) {
			isCompatible = true;
		}
		return isCompatible;
	}

	/**
	 * Both strings must be non-empty and the same length, and with no stored hardware version the
	 * current one must also pass isVersionCompatible. Then latest must sort strictly after current
	 * as plain strings, e.g. current "3.0.1" and latest "3.0.2" gives true, while equal strings
	 * give false.
	 */
	public boolean isNewerVersion(String currentVersion,
			String latestVersion) {
		boolean isNewer = false;
		if (TextUtils.isEmpty(currentVersion)
				|| TextUtils.isEmpty(latestVersion)) {
			isNewer = false;
		} else if (currentVersion.length() != latestVersion.length()) {
			isNewer = false;
		} else if (TextUtils.isEmpty(DevicesUpgradeSharePreference.getHardwareVersion(context))) {
			if (isVersionCompatible(currentVersion)) {
				isNewer = true;
			}
		} else {
			isNewer = true;
		}
		if (isNewer) {
			int result = latestVersion.compareTo(currentVersion);
			if (result > 0) {
				isNewer = true;
			} else {
				isNewer = false;
			}
		}
		return isNewer;
	}

	/**
	 * Writes the info with Java serialization to a private app file, replacing any earlier copy;
	 * getUpgradeInfo reads the same file name back. Write errors are only printed.
	 */
	public void saveUpgradeInfo(CameraUpgradeInfo info) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = context.openFileOutput(
					"new_device_firmware_version.txt", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(info);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The path update sits in finally, so firmwarePath follows the new URL even when
			// writing the file fails.
			updateFilePath(info);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads one of two key layouts: when "HW Ver" is present it needs "Camera Type", "FW Ver" and
	 * "HW Ver", otherwise "camera type" and "firmware version". Values are stored only when every
	 * required one is non-empty, then status 7 or 2 is posted from isFirmwareReady. Malformed JSON
	 * is caught and printed and leaves the stored values unchanged.
	 */
	public void parseDeviceVersionJson(String jsonString) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonString);
			if (jsonObject != null) {
				if (jsonObject.has("HW Ver")) {
					String modelName = jsonObject.optString("Camera Type");
					String version = jsonObject.optString("FW Ver");
					String HWVersion = jsonObject.optString("HW Ver");
					if (!TextUtils.isEmpty(modelName)
							&& !TextUtils.isEmpty(version)
							&& !TextUtils.isEmpty(HWVersion)) {
						DevicesUpgradeSharePreference.setCameraType(
								context, modelName);
						DevicesUpgradeSharePreference.setFirmwareVersion(
								context, version);
						DevicesUpgradeSharePreference.setHardwareVersion(
								context, HWVersion);
						if (isFirmwareReady()) {
							upgradeStatus = 7;
							EventBusUtils.postFirmWareDownloadEvent(upgradeStatus, 0);
						} else {
							upgradeStatus = 2;
							EventBusUtils.postFirmWareDownloadEvent(upgradeStatus, 0);
						}
					}
				} else {
					String modelName = jsonObject.optString("camera type");
					String version = jsonObject.optString("firmware version");
					if (!TextUtils.isEmpty(modelName)
							&& !TextUtils.isEmpty(version)) {
						DevicesUpgradeSharePreference.setCameraType(
								context, modelName);
						DevicesUpgradeSharePreference.setFirmwareVersion(
								context, version);
						// An empty hardware version makes isVersionCompatible and isNewerVersion
						// apply the "3.0.0" rule to this device.
						DevicesUpgradeSharePreference.setHardwareVersion(
								context, "");
						if (isFirmwareReady()) {
							upgradeStatus = 7;
							EventBusUtils.postFirmWareDownloadEvent(upgradeStatus, 0);
						} else {
							upgradeStatus = 2;
							EventBusUtils.postFirmWareDownloadEvent(upgradeStatus, 0);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Persists the flag and posts a CloseEvent carrying it on the default EventBus.
	 */
	public void setUpgradeFlag(boolean flag) {
		DevicesUpgradeSharePreference.setUpgradeFlag(context, flag);
		EventBus.getDefault().post(new CloseEvent(flag));
	}

	public boolean getUpgradeFlag() {
		return DevicesUpgradeSharePreference.getUpgradeFlag(context);
	}

	/**
	 * Due whenever the stored date differs from today's yyyy-MM-dd in the default time zone; the
	 * empty default never equals a formatted date, so with nothing stored the check is always due.
	 */
	public boolean isCheckDue(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = dateformat.format(new Date(System
				.currentTimeMillis()));
		return !prefs.getString("check_device_upgrade_date", "").equals(
				dateString);
	}

	/**
	 * Stores today's date under the key isCheckDue reads; commit writes it synchronously.
	 */
	public void markCheckedToday(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = dateformat.format(new Date(System
				.currentTimeMillis()));
		editor.putString("check_device_upgrade_date", dateString);
		editor.commit();
	}

	/**
	 * Returns the in-memory info, otherwise deserializes the file written by saveUpgradeInfo and
	 * sets firmwarePath from its URL, without caching the result in the field. Any failure,
	 * including a missing file, is printed and yields null.
	 */
	public CameraUpgradeInfo getUpgradeInfo() {
		if (upgradeInfo != null) {
			return upgradeInfo;
		} else {

			FileInputStream fis = null;
			ObjectInputStream ois = null;
			CameraUpgradeInfo updateInfo =null;
			try {
				fis = context
						.openFileInput("new_device_firmware_version.txt");
				ois = new ObjectInputStream(fis);
				updateInfo = (CameraUpgradeInfo) ois.readObject();
				updateFilePath(updateInfo);
				fis.close();
				ois.close();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return updateInfo;
		}
	}

}
