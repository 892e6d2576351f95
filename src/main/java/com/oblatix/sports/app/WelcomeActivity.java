/*
 * Splash screen that opens MainActivity once two conditions hold: a worker thread has set
 * initDone, and a 2400 ms delay on the main thread has set splashDelayDone. Each path sets its own
 * flag and then calls openMainIfReady, so whichever finishes second does the navigation.
 */
package com.oblatix.sports.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.SharedPreferencesUtils;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.international.R;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class WelcomeActivity extends RootActivity {

    /**
     * volatile because initDone is written off the main thread, and both flags are read by either
     * caller.
     */
    private volatile boolean splashDelayDone = false;
    private volatile boolean initDone = false;

    private Handler handler = new Handler();

    private void initAnalytics() {
        MobclickAgent.b(false);
        MobclickAgent.a(false);
        MobclickAgent.c(this);

        AnalyticsConfig.a(true);
    }

    /**
     * Runs on either the worker thread or the main thread. It opens MainActivity with clear-top
     * and a zoom transition, then finishes so that back does not return to the splash.
     */
    private void openMainIfReady() {
        if (initDone && splashDelayDone) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            finish();
        }
    }

    private void startInitThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                initDone = true;
                openMainIfReady();
            }
        }).start();
    }

    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        SharedPreferencesUtils.saveVersionName(this, Util.getAppVersionName());

        initAnalytics();

        startInitThread();
        // The delay is posted on handler, whose pending callbacks onDestroy removes.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                splashDelayDone = true;
                openMainIfReady();
            }
        }, 2400);
        Logger.debug("haha",
                "locale = " + Locale.getDefault().getCountry() + "-"
                        + Locale.getDefault().getLanguage());
    }

    @Override
    protected void onDestroy() {
        // Left before the delay passed (back pressed): home is not opened after all.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
