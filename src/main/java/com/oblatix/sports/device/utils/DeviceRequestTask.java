/*
 * Sends each request synchronously in doInBackground, then hands its reply to listener.onResult on
 * the UI thread. The background thread waits for that answer, so the listener can stop the chain
 * before the next request goes out. The optional loading dialog is shown in onPreExecute and
 * dismissed in onPostExecute, so it brackets the whole chain.
 */
package com.oblatix.sports.device.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.CameraClient;
import com.oblatix.sports.device.data.DeviceRequest;
import com.oblatix.sports.device.data.ResponseListener;
import com.oblatix.sports.widget.LoadingDialog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Sends its requests in order through the application's camera client off the UI thread (one
 * task after another) and answers the listener on the UI thread: onResult for each reply,
 * onResponse with the last one (null when a step failed or timed out).
 */
public class DeviceRequestTask extends AsyncTask<Void, Void, JSONObject> {

    private final Activity activity;
    private final ArrayList<DeviceRequest> requests;
    private final boolean showLoading;
    private final String loadingText;
    private final ResponseListener listener;
    private final int timeout;

    public DeviceRequestTask(Activity activity, DeviceRequest request, ResponseListener listener) {
        this(activity, request, false, null, listener);
    }

    public DeviceRequestTask(Activity activity, DeviceRequest request, boolean showLoading,
            String loadingText, ResponseListener listener) {
        this(activity, request, showLoading, loadingText, listener, CameraClient.TIMEOUT);
    }

    /**
     * Wraps the single request in a new list. A null request leaves the list empty, so nothing is
     * sent and onResponse receives null.
     */
    public DeviceRequestTask(Activity activity, DeviceRequest request, boolean showLoading,
            String loadingText, ResponseListener listener, int timeout) {
        this(activity, new ArrayList<DeviceRequest>(), showLoading, loadingText, listener, timeout);
        if (request != null) {
            requests.add(request);
        }
    }

    public DeviceRequestTask(Activity activity, ArrayList<DeviceRequest> requests,
            ResponseListener listener) {
        this(activity, requests, false, null, listener);
    }

    public DeviceRequestTask(Activity activity, ArrayList<DeviceRequest> requests,
            boolean showLoading, String loadingText, ResponseListener listener) {
        this(activity, requests, showLoading, loadingText, listener, CameraClient.TIMEOUT);
    }

    public DeviceRequestTask(Activity activity, ArrayList<DeviceRequest> requests,
            boolean showLoading, String loadingText, ResponseListener listener, int timeout) {
        this.activity = activity;
        this.requests = requests;
        this.showLoading = showLoading;
        this.loadingText = loadingText;
        this.listener = listener;
        this.timeout = timeout;
    }

    /**
     * An AsyncTask can be executed only once, so each send needs a new DeviceRequestTask.
     */
    public void start() {
        execute();
    }

    @Override
    protected void onPreExecute() {
        if (showLoading) {
            LoadingDialog.show(activity, loadingText, false, false, null);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // Read once per run. With no client, every step gets a null reply, but the listener is
        // still called for each request.
        CameraClient client = DomorApplication.getInstance().deviceClient;
        JSONObject reply = null;
        for (final DeviceRequest request : requests) {
            reply = client == null ? null : client.sendCommandSync(request.getCommand(),
                    request.getValue(), request.getKey(), request.getScope(), timeout);
            // Final copy for the callable, because reply is reassigned on every pass.
            final JSONObject answer = reply;
            FutureTask<Boolean> step = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return listener.onResult(request.getCommand(), answer);
                }
            });
            // The listener runs on the UI thread while step.get() blocks this worker until it
            // returns. Requests therefore never overlap with the listener's handling of the
            // previous reply.
            activity.runOnUiThread(step);
            try {
                // A true from onResult stops the chain; the reply that caused the stop is still
                // the one onResponse receives.
                if (step.get()) {
                    break;
                }
            } catch (Exception e) {
                break;
            }
        }
        // Null when there were no requests, no client, or the last step sent failed.
        return reply;
    }

    @Override
    protected void onPostExecute(JSONObject reply) {
        // The dialog is dismissed before onResponse, so the listener works on the page without it.
        if (showLoading) {
            LoadingDialog.dismiss(activity);
        }
        listener.onResponse(reply);
    }
}
