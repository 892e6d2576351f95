/*
 * An InputFilter that rejects a typed chunk whose whole text matches the forbidden regex. It also
 * trims input that would push the field past maxLength, and shows a toast in either case.
 */
package com.oblatix.sports.common;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.oblatix.sports.widget.ToastUtil;

/**
 * Keeps a text field within maxLength characters and refuses typed text that matches the
 * pattern of forbidden characters, telling the user which rule stopped the input.
 */
public class InputLengthFilter implements InputFilter {
    private final Context context;
    private final String forbidden;
    private final int maxLength;
    private final int forbiddenMsgRes;
    private final int lengthMsgRes;

    public InputLengthFilter(Context context, String forbidden, int maxLength, int forbiddenMsgRes,
            int lengthMsgRes) {
        this.context = context;
        this.forbidden = forbidden;
        this.maxLength = maxLength;
        this.forbiddenMsgRes = forbiddenMsgRes;
        this.lengthMsgRes = lengthMsgRes;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend) {
        // matches tests the whole inserted text, not a part of it. Deletions (an empty source
        // range) skip this check.
        if (end > start && source.subSequence(start, end).toString().matches(forbidden)) {
            ToastUtil.show(context, forbiddenMsgRes);
            return "";
        }
        // Room left once the replaced span is gone. With maxLength 10, 8 characters present and 2
        // selected, room is 10 - 6 = 4, so typing 5 keeps the first 4.
        int room = maxLength - (dest.length() - (dend - dstart));
        if (end - start <= room) {
            return null;
        }
        ToastUtil.show(context, lengthMsgRes);
        // A negative or zero room inserts nothing. Otherwise the leading part that fits is kept.
        return room <= 0 ? "" : source.subSequence(start, start + room);
    }
}
