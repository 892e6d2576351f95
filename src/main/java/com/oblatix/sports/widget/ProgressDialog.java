/*
 * Shows a titled progress bar out of max with one button wired to the caller's listener. It writes
 * a percentage beside the bar when asked.
 */
package com.oblatix.sports.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatix.sports.international.R;

/**
 * A dialog with a title, a progress bar out of max and one button (usually cancel).
 */
public class ProgressDialog extends Dialog {

    private final ProgressBar progressBar;
    private final TextView progressText;

    public ProgressDialog(Activity activity, String title, String button, int max, boolean cancelable,
            boolean cancelOnTouchOutside, View.OnClickListener listener) {
        super(activity, R.style.ShareDialog);
        setContentView(R.layout.publish_video_progress_dialog);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        ((TextView) findViewById(R.id.progress_message_text)).setText(title);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(max);
        progressText = (TextView) findViewById(R.id.text_progress);
        Button cancel = (Button) findViewById(R.id.btn_cancel);
        cancel.setText(button);
        cancel.setOnClickListener(listener);
    }

    /** Sets the progress; with showText the percentage is written beside the bar. */
    public void setProgress(int progress, boolean showText) {
        progressBar.setProgress(progress);
        // A max of 0 is treated as 1 to avoid dividing by zero, and progress is capped at max so
        // the text never exceeds 100%.
        int max = Math.max(progressBar.getMax(), 1);
        // The long product keeps 100 times a large progress from overflowing; progress 37 out of
        // 200 gives 3700/200 = 18%.
        progressText.setText(showText ? (int) (100L * Math.min(progress, max) / max) + "%" : "");
    }
}
