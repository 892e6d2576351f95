/*
 * An InputLengthFilter with an 8-character limit and a pattern is put on an EditText, and both of
 * its refusals are checked: text past the limit is cut with the length toast, and text the pattern
 * matches is dropped with the text toast.
 */
package com.oblatix.sports.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import com.oblatix.sports.international.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputLengthFilterTest {

    @Test
    public void cutsAtTheLimitAndRefusesForbiddenText() {
        Context context = RuntimeEnvironment.getApplication();
        EditText edit = new EditText(context);
        edit.setFilters(new InputFilter[] {new InputLengthFilter(context, "^[^a-zA-Z0-9_-]+$", 8,
                R.string.wifi_password_text_limit, R.string.wifi_password_length_limit)});

        edit.setText("ab_c-1");
        assertEquals("ab_c-1", edit.getText().toString());
        // Six characters plus three exceed 8, so only "xy" is kept: 6 + 2 = 8.
        edit.append("xyz");
        assertEquals("ab_c-1xy", edit.getText().toString());
        assertEquals(context.getString(R.string.wifi_password_length_limit), ShadowToast.getTextOfLatestToast());

        // "%&" holds only characters outside letters, digits, _ and -, so the pattern matches the
        // whole insert and nothing is kept.
        edit.setText("%&");
        assertEquals("", edit.getText().toString());
        assertEquals(context.getString(R.string.wifi_password_text_limit), ShadowToast.getTextOfLatestToast());
    }
}
