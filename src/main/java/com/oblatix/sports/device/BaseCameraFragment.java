/*
 * Fragment counterpart that listens for device notifications for its whole lifetime, registering
 * in onCreate and unregistering in onDestroy. The listening flag keeps add and remove from
 * repeating. Only notifications are acted on; status changes and responses are answered with
 * false. SD card notices update Sd_Card_Status in DomorApplication.settings with the same strings
 * as the activity base, then show toasts or a no-card dialog on the host activity.
 */
package com.oblatix.sports.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.common.CommandListener;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.workshop.DownloadActivity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCameraFragment extends Fragment {
    protected DomorApplication app;
    /**
     * True between a successful addListener and the matching removeListener; it guards both so
     * neither runs twice.
     */
    protected volatile boolean listening;
    public volatile int deviceStatus;
    /**
     * Stored in onAttach, though the methods here call getActivity(), which returns null once
     * detached.
     */
    public Activity activity;
    /**
     * Read only by showNoSdcardDialog: a SettingActivity host shows the dialog only when this
     * equals 2.
     */
    protected int pageMode;
    protected Handler uiHandler;
    private CommandListener eventListener;

    public BaseCameraFragment() {
        app = null;
        listening = false;
        deviceStatus = -1;
        uiHandler = new Handler();
        eventListener = new CommandListener() {
            @Override
            public boolean onStatusChange(final int n) {
                return false;
            }

            @Override
            public boolean onNotify(final JSONObject jsonObject) {
                BaseCameraFragment.this.handleSdcardEvent(jsonObject);
                return false;
            }

            @Override
            public boolean onResponse(final JSONObject jsonObject, final int n, final int n2) {
                return false;
            }
        };
    }

    /**
     * Unlike the activity version, there is no Wi-Fi type check, and it runs on whatever thread
     * delivers the notification. UI work is pushed through uiHandler posts, while settings are
     * written directly on that thread.
     */
    private void handleSdcardEvent(final JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has("type")) {
                final String string = jsonObject.getString("type");
                if (string.equals("sdcard removed")) {
                    DomorApplication.getInstance();
                    DomorApplication.settings.put("Sd_Card_Status", "no card");
                    this.showNoSdcardDialog();
                } else if (string.equals("sd card insert")) {
                    DomorApplication.getInstance();
                    DomorApplication.settings.put("Sd_Card_Status", "normal");
                    this.showToast(R.string.sdcard_insert);
                } else if (string.equals("warning card full")) {
                    DomorApplication.getInstance();
                    // The toast shows only on a change from normal. Repeated full warnings still
                    // update the status and post onSdcardFull each time.
                    if ("normal".equals(DomorApplication.settings.get("Sd_Card_Status"))) {
                        this.showToast(R.string.sdcard_full);
                    }
                    DomorApplication.getInstance();
                    DomorApplication.settings.put("Sd_Card_Status", "full");
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BaseCameraFragment.this.onSdcardFull();
                        }
                    });
                } else if (string.equals("warning no card")) {
                    DomorApplication.getInstance();
                    DomorApplication.settings.put("Sd_Card_Status", "no card");
                    this.showNoSdcardDialog();
                } else if (string.equals("STORAGE_RUNOUT")) {
                    DomorApplication.getInstance();
                    DomorApplication.settings.put("Sd_Card_Status", "error");
                    this.showNoSdcardDialog();
                } else if (string.equals("STORAGE_IO_ERROR")) {
                    DomorApplication.getInstance();
                    DomorApplication.settings.put("Sd_Card_Status", "error");
                    this.showNoSdcardDialog();
                } else if (string.equals("LOW_SPEED_CARD")) {
                    this.showToast(R.string.low_speed_card);
                } else if (string.equals("CANNOT_ISSUE_PIV")) {
                    this.showToast(R.string.error);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The host type is checked when the notice arrives and again inside the post, because the
     * fragment may be detached in between.
     */
    private void showNoSdcardDialog() {
        final boolean isCamera = this.getActivity() instanceof CameraActivity;
        if (isCamera || this.getActivity() instanceof DownloadActivity || (this.getActivity() instanceof SettingActivity && this.pageMode == 2)) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (BaseCameraFragment.this.getActivity() == null) {
                        return; // detached since the notice was posted
                    }
                    // A camera host also runs onSdcardFull and hides its status view before the
                    // dialog.
                    if (BaseCameraFragment.this.getActivity() instanceof CameraActivity) {
                        BaseCameraFragment.this.onSdcardFull();
                        ((CameraActivity) BaseCameraFragment.this.getActivity()).hideStatusView();
                    }
                    DialogHelper.showDialog(BaseCameraFragment.this.getActivity(), BaseCameraFragment.this.getActivity().getResources().getString(R.string.no_sdcard), BaseCameraFragment.this.getActivity().getResources().getString(R.string.ok), null, false, false, null, new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // The dialog is dismissed for any click; only a view with id 1 then
                            // starts MainActivity.
                            DialogHelper.dismissDialog(BaseCameraFragment.this.getActivity());
                            switch (view.getId()) {
                                case 1:
                                    // 67108864 = FLAG_ACTIVITY_CLEAR_TOP
                                    final Intent addFlags = new Intent(BaseCameraFragment.this.getActivity(), MainActivity.class).addFlags(67108864);
                                    BaseCameraFragment.this.getActivity().startActivity(addFlags);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Does nothing when already listening or when no device client exists.
     */
    protected void registerListener() {
        if (this.app != null && this.app.deviceClient != null && !this.listening) {
            this.app.deviceClient.addListener(this.eventListener);
            this.listening = true;
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.app = DomorApplication.getInstance();
        if (this.app != null && this.app.deviceClient != null) {
            this.deviceStatus = DeviceUtils.getStatus();
        }
        // Registered here rather than on resume, so notices keep arriving while the fragment is
        // stopped, until onDestroy.
        this.registerListener();
    }

    protected void unregisterListener() {
        if (this.app != null && this.app.deviceClient != null && this.listening) {
            this.app.deviceClient.removeListener(this.eventListener);
            this.listening = false;
        }
    }

    /**
     * Posted through uiHandler because handleSdcardEvent may run off the UI thread.
     */
    public void showToast(final int n) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(BaseCameraFragment.this.getActivity(), n);
            }
        });
    }

    /**
     * Hook posted on each card-full warning and before the no-card dialog on a camera host.
     */
    public void onSdcardFull() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the listening flag makes a repeated call
        // harmless.
        this.unregisterListener();
    }
}
