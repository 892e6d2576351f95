/*
 * Base class for device setting screens hosted in SettingActivity. sendCommand forwards a command
 * through the activity, blocks on waitObject for up to 10000 ms and returns resultCode, or -1 on
 * timeout. loadAsync runs the subclass's runInBackground on the thread pool behind a loading
 * dialog, then either shows an error toast or hands the request list to onDataLoaded.
 */
package com.oblatix.sports.device;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.WaitObject;
import com.oblatix.sports.device.data.DeviceRequest;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.LoadingDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * setting fragment basic class
 *
 */
public abstract class BaseSetttingFragment extends Fragment implements Topbar.TopbarListener {

    protected SettingActivity settingActivity = null;

    protected Topbar topbar;

    /**
     * Volatile so a value written on another thread is seen by the thread that reads it after
     * waiting in sendCommand.
     */
    protected volatile int resultCode = 0;

    protected WaitObject waitObject = new WaitObject();

    protected abstract void onDataLoaded(ArrayList<DeviceRequest> items2);

    public void showProgress(int resId) {
        if (settingActivity != null) {
            LoadingDialog.show(settingActivity, DomorApplication.getContext().getString(resId), false, false, null);
        }
    }

    public void dismissLoading() {
        if (settingActivity == null) {
            return;
        }
        LoadingDialog.dismiss(settingActivity);
    }

    protected ArrayList<DeviceRequest> items = new ArrayList<DeviceRequest>();

    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            BaseSetttingFragment.this.dispatchMessage(msg);
        }
    };

    protected abstract void dispatchMessage(Message msg);


    /**
     * Blocks the calling thread for up to 10000 ms; resultCode is read after the wait, and -1
     * replaces it when the wait fails.
     */
    public int sendCommand(int event, String strParam1, String strParam2) {

        settingActivity.sendCommand(event, strParam1, strParam2);
        final boolean success = waitObject.waitFor(10000L);
        int result = resultCode;

        if (!success) {
            result = -1;

        }

        return result;
    }

    protected abstract int runInBackground(ArrayList<DeviceRequest> items2);

    @Override
    public void onAttach(final Activity activity) {

        super.onAttach(activity);
        // The host must be a SettingActivity; any other activity makes this cast throw
        // ClassCastException.
        settingActivity = (SettingActivity) activity;
    }

    protected void loadAsync(final ArrayList<DeviceRequest> items2, final int resId) {

        final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                showProgress(resId);
            }

            @Override
            protected void onPostExecute(Integer result) {
                postResult(result);
            }

            protected Integer backgroundWork(Void... params) {
                return runInBackground(items2);
            }


            protected void postResult(Integer result) {
                dismissLoading();
                // The result is only shown while the application still has a current activity;
                // otherwise nothing is displayed.
                if (DomorApplication.getInstance() != null && DomorApplication.getInstance().currentActivity != null) {
                    // A negative result from runInBackground means failure; 0 or more passes the
                    // list to onDataLoaded.
                    if (result < 0) {
                        ToastUtil.show(settingActivity, R.string.camera_setting_error);
                    } else {
                        onDataLoaded(items2);
                    }
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                return backgroundWork(params);
            }
        };

        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only errorCode is used: a negative value dismisses the loading dialog and returns true,
     * anything else returns false.
     */
    public boolean handleErrorCode(final JSONObject jsonObject, final int count, final int errorCode) {

        if (errorCode < 0) {
            dismissLoading();

            return true;
        } else {

            return false;
        }
    }

    @Override
    public void onTopbarLeftClick() {

        ((SettingActivity) getActivity()).navigateBack();
    }

    @Override
    public void onTopbarRightClick() {
    }

}
