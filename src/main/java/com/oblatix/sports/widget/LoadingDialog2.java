/*
 * Sets up the spinner layout with the given cancel behaviour and hides the message until one is
 * set. The int constructor resolves a string resource through setMessage(int).
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.widget.TextView;

import com.oblatix.sports.international.R;

/**
 * A dialog with a spinner and an optional message.
 */
public class LoadingDialog2 extends android.app.Dialog {

    public LoadingDialog2(Context context, boolean cancelable, boolean cancelOnTouchOutside) {
        super(context, R.style.ShareDialog);
        setContentView(R.layout.layout_loaderprogress);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        // Starts with the message line hidden, so a dialog without text shows only the spinner.
        setMessage(null);
    }

    public LoadingDialog2(Context context, int messageId, boolean cancelable, boolean cancelOnTouchOutside) {
        this(context, cancelable, cancelOnTouchOutside);
        setMessage(messageId);
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getString(messageId));
    }

    public void setMessage(CharSequence message) {
        TextView text = (TextView) findViewById(R.id.progress_message_text);
        text.setText(message);
        // Only null hides the line; an empty string leaves it visible and blank.
        text.setVisibility(message == null ? android.view.View.GONE : android.view.View.VISIBLE);
    }
}
