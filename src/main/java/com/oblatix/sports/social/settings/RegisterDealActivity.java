/*
 * Shows the service agreement in a JavaScript-enabled web view under a top bar whose left button
 * closes the screen. onCreate requests a title-less window and sets the layout before bindViews
 * looks up views in it. Both BaseActivity data callbacks return false without handling anything.
 */
package com.oblatix.sports.social.settings;

import android.os.Bundle;
import android.view.Window;

import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.Topbar;
import com.oblatix.sports.widget.WebViewEx;

import org.json.JSONObject;

public class RegisterDealActivity extends BaseActivity implements Topbar.TopbarListener {

    private   Topbar     topbar;
    private   WebViewEx  webView
                                = null;

    private void bindViews() {
        topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setTitle(R.string.service_agreement);
        topbar.setOnTopbarClickListener(this);
        webView = (WebViewEx) findViewById(R.id.provisiont_wv);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page address comes from a string resource rather than being built here.
        webView.loadUrl(getString(R.string.service_agreement_urls));
    }

    @Override
    protected boolean onNotifyReceived(JSONObject res) {
        return false;
    }

    @Override
    protected boolean onDataReceived(JSONObject res, int cmd, int errorCode) {
        return false;
    }

    @Override
    public void onTopbarLeftClick() {
        finish();
    }

    @Override
    public void onTopbarRightClick() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to precede setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register_deal);
        bindViews();

    }
}
