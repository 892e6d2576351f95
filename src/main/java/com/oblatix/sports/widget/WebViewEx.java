/*
 * Adds nothing to WebView except the two-argument constructor that layout inflation calls.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The app's web view, declared in layouts by its full class name. */
public class WebViewEx extends WebView {
    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
