/*
 * A screen that shows a web page. It titles its top bar from the intent's "title" extra, loads the
 * intent's data URL into the web view, and closes when the bar's left button is pressed.
 */
package com.oblatix.sports.app;

import android.os.Bundle;

import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.Topbar;
import com.oblatix.sports.widget.WebViewEx;

/** Shows the page of the intent's data under the extra "title". */
public class HtmlActivity extends RootActivity implements Topbar.TopbarListener {
    protected WebViewEx webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_h5);
        Topbar topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setTitle(getIntent().getStringExtra("title"));
        topbar.setOnTopbarClickListener(this);
        webView = (WebViewEx) findViewById(R.id.webview_club);
        webView.loadUrl(getIntent().getDataString());
    }

    @Override
    public void onTopbarLeftClick() {
        finish();
    }

    @Override
    public void onTopbarRightClick() {
    }
}
