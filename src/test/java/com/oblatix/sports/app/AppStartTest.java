/*
 * Drives the launch path under Robolectric with native graphics: the splash is set up, the main
 * looper is advanced past its delay, and the intent the splash started is used to build the home
 * screen, whose buttons and back key are then checked. shot draws each screen reached into a PNG
 * after idling the main looper, so pending layout is done first. The camera runs only around the
 * launch path test and is stopped in a finally block, so a failing assertion still stops it and
 * resets camera.host.
 */
package com.oblatix.sports.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.gallery.LocalAlbumActivity;
import com.oblatix.sports.international.R;
import com.oblatix.sports.social.settings.AppSettings;
import com.oblatix.sports.standin.StandInCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: the launcher activity, then each screen it opens, with a PNG of
 * every screen reached in target/screens/, with the stand-in camera running on loopback (the tests
 * point camera.host at it). The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void splashOpensHome() throws Exception {
        // The camera serves this folder; mkdirs does nothing when it is already there from an
        // earlier run.
        File media = new File("target/standin-media");
        media.mkdirs();
        StandInCamera camera = TestMedia.startCamera(media, "127.0.0.1");
        try {
            start();
        } finally {
            TestMedia.stopCamera(camera);
        }
    }

    /** Back on the splash before its delay: home does not open later. */
    @Test
    public void leavingTheSplashEarlyOpensNoHome() {
        // setup takes the splash through create, start and resume, the same as in start(), where
        // idling 2500 ms afterwards does yield the home intent.
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // 2500 ms is the span after which start() finds the home intent, so an empty result here
        // means the pending start was dropped, not merely not yet due.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    private void start() throws Exception {
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
        shot(splash.get(), "1-welcome");
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // A second idle runs tasks posted by those that ran during the timed advance, so a start
        // queued one step later is still seen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the splash called finish when it started home.
        assertTrue(splash.get().isFinishing());

        // Home is built from the exact intent the splash sent, so whatever it carries reaches
        // MainActivity as on a device.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Each of the three entry buttons must be shown, not merely present in the layout.
        for (int id : new int[] {R.id.image_ablum, R.id.image_connect_camera, R.id.app_settings}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        shot(home, "2-home");
        // getNextStartedActivity takes the oldest started intent off the list, so each click is
        // checked right after it, before the next click queues another.
        home.findViewById(R.id.image_ablum).performClick();
        assertEquals(LocalAlbumActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.app_settings).performClick();
        assertEquals(AppSettings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // One back press does not leave home; it shows the exit toast, which ShadowToast keeps as
        // the latest.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.exit_by_2click), ShadowToast.getTextOfLatestToast());
    }

    static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        // The decor view has its laid-out size only after the idle above; a width or height of 0
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // The quality value is ignored for lossless PNG; try-with-resources closes the file
            // even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
