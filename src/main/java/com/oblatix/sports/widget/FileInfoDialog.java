/*
 * Opens the media info panel with a close icon that dismisses it. It fills the time, duration,
 * size, resolution and frame rate rows, attaches the caller's dismiss listener and shows the
 * panel. Only the static show creates it, because the constructor is private.
 */
package com.oblatix.sports.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.oblatix.sports.international.R;

/**
 * The info panel of a local video: date, duration, size, resolution and frame rate.
 */
public class FileInfoDialog extends BaseDialog {

    private FileInfoDialog(Activity activity) {
        super(activity);
        setContentView(R.layout.media_info_dialog_layout);
        findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Each row reads label, colon, value: a label resolving to Size with value 12 MB shows Size:
     * 12 MB, and a null value prints as null.
     */
    private void setRow(int id, int label, String value) {
        ((TextView) findViewById(id)).setText(getContext().getString(label) + ": " + value);
    }

    public static FileInfoDialog show(Activity activity, int type, String time, String duration,
            String resolution, String frameRate, String camera, long size, double latitude,
            double longitude, DialogInterface.OnDismissListener listener) {
        FileInfoDialog dialog = new FileInfoDialog(activity);
        dialog.setRow(R.id.option_time_text, R.string.capture_time, time);
        dialog.setRow(R.id.video_duration_text, R.string.video_duration, duration);
        // The raw byte count goes through Android's Formatter, which writes it in units scaled to
        // its size.
        dialog.setRow(R.id.media_size_text, R.string.video_size,
                android.text.format.Formatter.formatFileSize(activity, size));
        dialog.setRow(R.id.resolution_text, R.string.resolution, resolution);
        dialog.setRow(R.id.frame_rate_text, R.string.frame_rate, frameRate);
        dialog.setOnDismissListener(listener);
        dialog.show();
        return dialog;
    }
}
