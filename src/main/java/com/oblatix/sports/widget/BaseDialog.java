/*
 * Subclasses get the ShareDialog style and cancellation on an outside touch from this constructor,
 * so they need only set their content.
 */
package com.oblatix.sports.widget;

import android.app.Activity;
import android.app.Dialog;

import com.oblatix.sports.international.R;

/**
 * Base of the app's own dialogs: the plain dialog style, cancelled by a touch outside.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Activity activity) {
        super(activity, R.style.ShareDialog);
        setCanceledOnTouchOutside(true);
    }
}
