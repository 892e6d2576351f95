/*
 * Shows the about screen. onCreate binds the top bar, writes the current version label and
 * registers this activity as the click listener for both the upgrade button and the server website
 * row. All clicks go through onClick, which acts only on the website row by opening the configured
 * site in a viewing activity. The top bar's left button closes the screen, and its right button
 * does nothing.
 */
package com.oblatix.sports.social.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.Topbar;

public class AboutOblatixSports extends RootActivity implements Topbar.TopbarListener, View.OnClickListener {

    private Topbar topbar;
    private LayoutInflater inflater = null;
    private TextView versionText;
    private Button upgradeButton;
    private View serverWebsiteLayout;

    @Override
    public void onTopbarLeftClick() {
        finish();
    }

    @Override
    public void onTopbarRightClick() {
    }

    @Override
    public void onClick(View view) {
        // Only a click on the website row does anything; a click on the upgrade button matches
        // neither condition and is ignored.
        if (view != upgradeButton && view == serverWebsiteLayout) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String site = getString(R.string.server_website);
            if (site != null) {
                // the website string may come without a scheme
                if (!site.startsWith("http://") && !site.startsWith("https://")) {
                    site = "http://" + site;
                }
                intent.setData(Uri.parse(site));
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settings_about_oblatix_sports);
        inflater = LayoutInflater.from(this);
        topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setTitle(R.string.about_oblatix_sports);
        versionText = (TextView) findViewById(R.id.app_version_name);
        upgradeButton = (Button) findViewById(R.id.btn_check_upgrade);
        upgradeButton.setOnClickListener(this);
        // The label is the localized prefix followed by a space, the letter V and the version name
        // that Util returns.
        versionText.setText(getResources().getString(R.string.current_version)
                + " V" + Util.getAppVersionName());
        topbar.setOnTopbarClickListener(this);
        serverWebsiteLayout = findViewById(R.id.server_website_layout);
        serverWebsiteLayout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
