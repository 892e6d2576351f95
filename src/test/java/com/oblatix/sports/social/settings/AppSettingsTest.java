/*
 * Walks the app settings list. It expects four rows, each with its title from resources and each
 * opening its own activity, which is then built with the intent to show that it sets up. For the
 * connect-help row it also checks that the WebView loaded the bundled guide page from assets.
 */
package com.oblatix.sports.social.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.device.ConnectHelpHtmlActivity;
import com.oblatix.sports.device.upgrade.DeviceFirmWareCheckDownLoadActivity;
import com.oblatix.sports.international.R;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void fourRowsEachOpenTheirPage() throws Exception {
        AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.list_setting);
        // titles and pages are parallel arrays: index i gives the expected title and target of row
        // i.
        int[] titles = {R.string.about_oblatix_sports, R.string.help_to_connect_camera,
                R.string.camera_firmware_upgrade, R.string.service_agreement};
        Class<?>[] pages = {AboutOblatixSports.class, ConnectHelpHtmlActivity.class,
                DeviceFirmWareCheckDownLoadActivity.class, RegisterDealActivity.class};
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_key);
            assertEquals(settings.getString(titles[i]), row.getText().toString());
            // The click at position i is recorded by the shadow, and the next line takes its
            // intent.
            list.performItemClick(null, i, i);
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(pages[i].getName(), next.getComponent().getClassName());
            // Each page is built from the intent its row sent, so a page that fails with that
            // intent fails this test.
            Activity page = Robolectric.buildActivity((Class<? extends Activity>) pages[i], next).setup().get();
            if (i == 1) {
                String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview_club)).getLastLoadedUrl();
                // The loaded URL is compared exactly, including its trailing "?" with an empty
                // query.
                assertEquals("file:///android_asset/guide/index.html?", url);
                InputStream in = page.getAssets().open("guide/index.html");
                // The \A delimiter makes Scanner return the whole stream as one token.
                assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Connect your camera"));
            }
        }
    }
}
