/*
 * Runs the firmware download on one shared single-thread executor, with FirmwareUpgradeManager as
 * the shared state. Its downloadTask future blocks a second start while one runs. Its isCanceled
 * flag is polled between buffer reads. Its static upgradeStatus mirrors every state posted here.
 */
package com.oblatix.sports.device.upgrade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.device.utils.FirmwareUpgradeManager;
import com.oblatix.sports.noconfusion.response.CameraUpgradeInfo;
import com.oblatix.sports.social.eventbus.base.EventBusUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * extra_type 5 downloads the firmware of the last upgrade check into FileRepository.firmwarePath,
 * posting state 5 with the bytes read, then 7 when the file's MD5 matches or 6 when it fails. A
 * cancel (FirmwareUpgradeManager.isCanceled) stops it, drops the partial file and posts state 3, so
 * the page shows its Download button again. The service stops itself when the download ends.
 */
public class DeviceFirmWareService extends Service {
    /**
     * Static and single-threaded, so downloads started by any service instance run one at a time
     * in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final FirmwareUpgradeManager manager = FirmwareUpgradeManager.getInstance();
        final CameraUpgradeInfo info = manager.getUpgradeInfo();
        // Starts only for extra_type 5 with upgrade info present and no unfinished task. A
        // repeated start while downloading is ignored, and so is a null intent.
        if (intent != null && intent.getIntExtra("extra_type", 0) == 5 && info != null
                && (manager.downloadTask == null || manager.downloadTask.isDone())) {
            // Reset before submitting, so a cancel left over from an earlier run does not stop
            // this one at its first read.
            manager.isCanceled = false;
            manager.downloadTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    download(manager, info);
                    stopSelf();
                }
            });
        }
        // Not sticky: if the process is killed, the system does not restart the service to resume
        // the download.
        return START_NOT_STICKY;
    }

    /**
     * Every state change goes through here, so upgradeStatus and the posted event always agree.
     * Progress is cast to int, which holds byte counts up to about 2 GiB.
     */
    private static void post(int state, long progress) {
        FirmwareUpgradeManager.upgradeStatus = state;
        EventBusUtils.postFirmWareDownloadEvent(state, (int) progress);
    }

    private static void download(FirmwareUpgradeManager manager, CameraUpgradeInfo info) {
        File file = new File(FileRepository.firmwarePath);
        // Creates the target folder before the FileOutputStream opens the file.
        file.getParentFile().mkdirs();
        long total = 0;
        try {
            InputStream in = new URL(info.url).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                long posted = 0;
                // State 5 with 0 bytes is posted before the first read, so the page switches to
                // progress at once.
                post(5, 0);
                while ((n = in.read(buffer)) > 0) {
                    if (manager.isCanceled || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    total += n;
                    // the page hears of progress once a MiB, as DownloadManager reports it
                    if (total - posted >= 1024 * 1024) {
                        posted = total;
                        post(5, total);
                    }
                }
                // Final post with the exact byte count, since the loop only reports in 1 MiB
                // steps. It is skipped on cancel because state 3 follows.
                if (!manager.isCanceled && !Thread.currentThread().isInterrupted()) {
                    post(5, total);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cancel wins over validity: the partial file is removed and the page is reset to state 3.
        if (manager.isCanceled || Thread.currentThread().isInterrupted()) {
            file.delete();
            post(3, 0);
        } else if (manager.isFileValid(info)) {
            post(7, total);
        } else {
            post(6, total);
        }
    }
}
