/*
 * Copies the selected items out of the sparse array when constructed, then shows a confirm dialog.
 * On confirm it shows a loading dialog and runs the deletion loop on the given executor. The
 * listener deletes each item and then gets the counts. Afterwards the loading dialog is dismissed
 * and a toast shown on the UI thread.
 */
package com.oblatix.sports.gallery;

import android.app.Activity;
import android.support.v4.util.LongSparseArray;
import android.view.View;

import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.LoadingDialog;
import com.oblatix.sports.widget.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Asks to confirm, then deletes the given items one by one on the executor through the listener,
 * and reports the result.
 */
public class DeleteTask {

    public interface DeleteTaskListener {
        /** Deletes one item; true when it is gone. Runs on the executor. */
        boolean deleteItem(StickyGridAdapter.GridItem item);

        /** Runs on the executor after the last item. */
        void onComplete(int successCount, int total);
    }

    private final Activity activity;
    private final ThreadPoolExecutor executor;
    private final DeleteTaskListener listener;
    private final List<StickyGridAdapter.GridItem> items = new ArrayList<StickyGridAdapter.GridItem>();

    public DeleteTask(Activity activity, ThreadPoolExecutor executor, DeleteTaskListener listener,
            LongSparseArray<StickyGridAdapter.GridItem> items) {
        this.activity = activity;
        this.executor = executor;
        this.listener = listener;
        // Copied in key order at construction, so later changes to the caller's selection do not
        // affect this task.
        for (int i = 0; i < items.size(); i++) {
            this.items.add(items.valueAt(i));
        }
    }

    /** Shows the confirmation with this message; the first button deletes. */
    public void start(String message) {
        DialogHelper.showDialog(activity, message, activity.getString(R.string.ok),
                activity.getString(R.string.cancel), true, true, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.dismissDialog(activity);
                        // Only a view with id 1 starts the delete; any other click just closes the
                        // dialog, which is dismissed first in both cases.
                        if (v.getId() == 1) {
                            LoadingDialog.show(activity, activity.getString(R.string.deleting_file), false, false, null);
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    deleteAll();
                                }
                            });
                        }
                    }
                });
    }

    private void deleteAll() {
        int success = 0;
        // Items are deleted one at a time; a false from the listener counts as a failure but does
        // not stop the rest.
        for (StickyGridAdapter.GridItem item : items) {
            if (listener.deleteItem(item)) {
                success++;
            }
        }
        // Example: 5 items with 4 deleted gives allDeleted false and the error toast. With no
        // items, 0 == 0 gives the success toast.
        final boolean allDeleted = success == items.size();
        // Called on the executor thread before the UI runnable is posted; any view work in the
        // listener must move to the UI thread itself.
        listener.onComplete(success, items.size());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.dismiss(activity);
                ToastUtil.show(activity, allDeleted ? R.string.delete_file_success : R.string.delete_file_error);
            }
        });
    }
}
