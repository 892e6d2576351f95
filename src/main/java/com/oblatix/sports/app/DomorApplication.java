/*
 * Process-wide hub for the camera app. It creates and owns the camera command client, keeps the
 * camera's settings and value labels in static maps, and tracks the resumed screen and the state
 * screens pass to each other. It also lazily builds the thumbnail cache that the gallery code asks
 * for. getInstance and getContext return the object that onCreate stored, so they give null until
 * onCreate has run. Screens hand in a CommandListener, which setCommandListener attaches to a
 * newly built client before connecting it.
 */
package com.oblatix.sports.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.oblatix.gallery.app.GalleryAppProvider;
import com.oblatix.gallery.data.ImageCacheService;
import com.oblatix.sports.common.CameraClient;
import com.oblatix.sports.common.CommandListener;
import com.oblatix.sports.common.CrashHandler;
import com.oblatix.sports.common.DeviceSession;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.device.utils.FirmwareUpgradeManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application: the camera client shared by every camera screen, the camera's settings as the
 * screens last read them, and the state the screens hand to each other.
 */
public class DomorApplication extends Application implements GalleryAppProvider {

    /**
     * Set once in onCreate and null before that.
     */
    private static DomorApplication instance;

    /** The last location fix, tagged onto the camera's files. */
    public static Location lastLocation;
    /** The camera's settings and status by key (Capture_Mode, Sd_Card_Status, ...). */
    public static HashMap<String, String> settings = new HashMap<String, String>();
    /** Display names of setting values; a value without one is shown as it is. */
    public static HashMap<String, String> optionLabels = new HashMap<String, String>();

    /** The camera client, once setCommandListener made it. */
    public CameraClient deviceClient;
    public HashMap<String, String> musicTitles = new HashMap<String, String>();
    /** The files picked for download from a camera album. */
    public DownloadData downloadData = new DownloadData();
    /** Set when files were added to or removed from the local album. */
    public boolean albumChanged;
    public Activity currentActivity;
    /**
     * An inner class, so start reaches this application's current deviceClient.
     */
    public final PowerState powerState = new PowerState();
    /**
     * Built on first request by getImageCacheService.
     */
    private ImageCacheService imageCacheService;

    public static class DownloadData {
        public ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
    }

    /** Re-opens the camera session once the camera is powered on again (status 0). */
    public class PowerState {
        /**
         * Reconnects only when the current client is a DeviceSession. A hotspot client or a
         * missing client is left as it is.
         */
        public void start(int status) {
            if (deviceClient instanceof DeviceSession) {
                ((DeviceSession) deviceClient).reconnect();
            }
        }
    }

    public static DomorApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that the helpers set up below, and any screen, can already use
        // getInstance and getContext.
        instance = this;
        DeviceUtils.setContext(this);
        Util.setAppContext(this);
        FirmwareUpgradeManager.getInstance(this);
        // Installed unless the default handler already is a CrashHandler, so a second one is never
        // installed on top.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                // Each screen's resume makes it current, so currentActivity follows the foreground
                // screen.
                currentActivity = activity;
            }

            public void onActivityPaused(Activity activity) {
                // Cleared only when the paused screen is still current. A pause that arrives after
                // another screen has resumed then leaves the newer one in place.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Makes the client for the camera the phone's Wi-Fi is joined to (a DeviceSession on the
     * camera's own Wi-Fi, else the hotspot client) and connects it; the listener gets its status.
     */
    public void setCommandListener(CommandListener listener) {
        // The phone's Wi-Fi decides the client type. Each call builds a new client and replaces
        // deviceClient.
        if (DeviceUtils.isDeviceWifi()) {
            deviceClient = new DeviceSession(DeviceUtils.cameraHost("10.15.12.1"));
        } else {
            deviceClient = new CameraClient(DeviceUtils.cameraHost("192.168.42.1"));
        }
        // Added before connect so the listener receives the status (0 or -1) that the connect
        // thread reports.
        deviceClient.addListener(listener);
        deviceClient.connect();
    }

    /** Home is up: no camera is connected yet. */
    public void onMainCreated() {
        // Stores status -1 through DeviceUtils without building a client.
        DeviceUtils.updateStatus(-1);
    }

    /** Closes every screen and the camera link. */
    public void exitApp() {
        if (deviceClient != null) {
            // disconnect stores status -1 but tells no listener. The field is cleared so later
            // code sees no client.
            deviceClient.disconnect();
            deviceClient = null;
        }
        RootActivity.finishAll();
    }

    public void onDownloadFinished() {
        // Only sets the flag. Nothing in this class clears it.
        albumChanged = true;
    }

    /** The camera album is read again from the camera, so nothing is kept here. */
    public void onCameraFileDeleted() {
    }

    @Override
    public synchronized ImageCacheService getImageCacheService() {
        // Synchronized lazy creation keeps a single cache instance even when several threads ask
        // at once.
        if (imageCacheService == null) {
            imageCacheService = new ImageCacheService(this);
        }
        return imageCacheService;
    }
}
