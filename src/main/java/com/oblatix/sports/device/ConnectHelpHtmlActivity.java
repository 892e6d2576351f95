/*
 * Opens the shared HTML viewer on the camera-connection guide and fills in a default title.
 */
package com.oblatix.sports.device;

import android.os.Bundle;

import com.oblatix.sports.app.HtmlActivity;
import com.oblatix.sports.international.R;

/** The bundled guide on connecting the camera; titled "help to connect camera" unless told otherwise. */
public class ConnectHelpHtmlActivity extends HtmlActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra is added before super.onCreate so it is already in the intent when the base
        // class runs. A title the caller set is kept as it is.
        if (!getIntent().hasExtra("title")) {
            getIntent().putExtra("title", getString(R.string.help_to_connect_camera));
        }
        super.onCreate(savedInstanceState);
    }
}
