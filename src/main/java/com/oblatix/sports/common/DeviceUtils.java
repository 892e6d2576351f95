/*
 * Checks the phone's Wi-Fi link to the camera, stores a status value in a content provider, and
 * sends JSON commands to the camera over UDP. A Context must be given through setContext before
 * any method that reads it. isConnectedToDevice combines two subnet checks, each of which first
 * asks whether Wi-Fi is available.
 */
package com.oblatix.sports.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblatix.sports.providers.MemoryProvider;

public class DeviceUtils {
	/**
	 * Shared by every static method; a call before setContext fails with a NullPointerException.
	 */
	private static Context context;

	/**
	 * Only stored and returned through setAddress and getAddress.
	 */
	private static String address = "";

	public static void setContext(Context c) {
		context = c;
	}

	/**
	 * The camera's address: the system property camera.host when set, else the code's own one.
	 */
	public static String cameraHost(String address) {
		return System.getProperty("camera.host", address);
	}

	public static void setAddress(String a) {
		address = a;
	}

	public static boolean isConnectedToDevice() {
		return isHotspotWifi() || isDeviceWifi();
	}

	public static boolean isHotspotWifi() {
		boolean isAvailable = isWifiNetworkAvailable();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (isAvailable) {
			WifiInfo info = wifiManager.getConnectionInfo();
			// 192.168.42.x subnet (little-endian)
			isAvailable = info != null && (info.getIpAddress() & 0xffffff) == 2795712;
		}
		return isAvailable;
	}

	public static boolean isDeviceWifi() {
		boolean isAvailable = isWifiNetworkAvailable();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (isAvailable) {
			WifiInfo info = wifiManager.getConnectionInfo();
			// 10.15.12.x subnet (little-endian)
			isAvailable = info != null && (info.getIpAddress() & 0xffffff) == 790282;
		}
		return isAvailable;
	}

	public static boolean isWifiNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null when there is no Wi-Fi network type, which counts as
		// unavailable.
		if (info != null) {
			return info.isAvailable();
		}
		return false;
	}

	/**
	 * Shares the class lock with updateStatus, so a read never overlaps a write.
	 */
	public synchronized static int getStatus() {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MemoryProvider.CONTENT_URI, new String[] { "status" }, null, null, null);
			// Reads the first column of the first row; -1 comes back when the query gives no
			// cursor or no rows.
			if (c != null && c.moveToFirst()) {
				return c.getInt(0);
			}

			return -1;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static boolean isStatusNormal() {
		return getStatus() == 0;
	}

	public static String getAddress() {
		return address;
	}

	public synchronized static void updateStatus(int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);

		// A null selection applies the update to whatever rows the provider matches for this URI.
		context.getContentResolver().update(MemoryProvider.CONTENT_URI, values, null, null);
	}

	public static String queryStatus() {
		// Stays empty when sending fails or no reply arrives within the timeout, since every
		// exception is caught.
		String ret = "";

		UdpClientSocket socket = null;
		try {
			socket = new UdpClientSocket();
			// Without a timeout, receive would block forever if the camera never answers.
			socket.setTimeout(2000);
			socket.send(cameraHost("10.15.12.1"), 9898, "{\"msg_id\":0,\"param\":\"Status\",\"token\":1}".getBytes());
			// The address passed here is ignored by receive, which accepts a reply from any
			// sender.
			ret = socket.receive("10.15.12.1", 9898);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (socket != null)
				socket.close();
		}

		return ret;
	}

	public static void powerOn() {
		UdpClientSocket socket = null;
		try {
			socket = new UdpClientSocket();
			socket.setTimeout(2000);
			// Fire-and-forget: no reply is read, so the caller cannot tell whether the camera
			// acted.
			socket.send(cameraHost("10.15.12.1"), 9898, "{\"msg_id\":4096,\"param\":\"PowerOn\",\"token\":1}".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (socket != null)
				socket.close();
		}
	}
}
