/*
 * Base screen class. It records every created screen in a static list, registers screens that have
 * public onEvent methods on the default EventBus, and gives each screen the application object. A
 * screen leaves the list, and its loading and other dialogs are dismissed, when its helper is
 * released. Both onDestroy and prepareExit release it. finishAll walks the list to close the app.
 */
package com.oblatix.sports.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.LoadingDialog;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: a UI handler, the application, EventBus registration of the screen's
 * onEvent* subscribers, and the list of open screens that DomorApplication.exitApp() closes.
 */
public class RootActivity extends FragmentActivity {

    /**
     * Shared by all screens and used from several places, so every access locks on the list
     * itself.
     */
    private static final List<Activity> openActivities = new ArrayList<Activity>();

    /**
     * Created on the thread that builds the screen, normally the main thread, so posted work runs
     * there.
     */
    protected Handler uiHandler = new Handler();
    protected DomorApplication mApp;
    protected final ActivityHelper activityHelper = new ActivityHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = DomorApplication.getInstance();
        synchronized (openActivities) {
            openActivities.add(this);
        }
        // EventBus rejects a subscriber with no onEvent methods, so screens without one are not
        // registered. The isRegistered check avoids registering a screen twice.
        if (hasEventSubscriber() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        activityHelper.release();
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    /** Closes what this screen still shows before it leaves. */
    protected void prepareExit() {
        activityHelper.release();
    }

    private boolean hasEventSubscriber() {
        // getMethods lists public methods only, inherited ones included, so a private onEvent
        // method does not count.
        for (Method method : getClass().getMethods()) {
            if (method.getName().startsWith("onEvent")) {
                return true;
            }
        }
        return false;
    }

    /** Finishes every open screen. */
    public static void finishAll() {
        synchronized (openActivities) {
            // Walks a copy, so removals made by release while screens finish cannot disturb the
            // loop.
            for (Activity activity : new ArrayList<Activity>(openActivities)) {
                activity.finish();
            }
        }
    }

    /** Tracks one open screen and closes its dialogs when released. */
    public static class ActivityHelper {
        private final Activity activity;

        ActivityHelper(Activity activity) {
            this.activity = activity;
        }

        public void release() {
            LoadingDialog.dismiss(activity);
            DialogHelper.dismissDialog(activity);
            synchronized (openActivities) {
                openActivities.remove(activity);
            }
        }
    }
}
