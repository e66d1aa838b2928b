package com.misalor.nuts.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches a number field: at most `decimals` digits after the point (further ones are cut), and
 * the value must lie within [min, max]. Reports -1 for a value out of range or no number, 0 for a
 * valid one.
 */
public class LimitNumberWatcher implements TextWatcher {
    public interface ResultListener {
        void onResult(int result);
    }

    private final EditText editText;
    private final float min;
    private final float max;
    private final int decimals;
    private final ResultListener listener;

    public LimitNumberWatcher(EditText editText, float min, float max, int decimals, ResultListener listener) {
        this.editText = editText;
        this.min = min;
        this.max = max;
        this.decimals = decimals;
        this.listener = listener;
    }

    /** -1 out of range or no number, 0 in range. */
    static int check(String text, float min, float max) {
        try {
            // Text is trimmed before parsing. Empty or non-numeric text gives -1. Both bounds
            // count as in range.
            float value = Float.parseFloat(text.trim());
            return value < min || value > max ? -1 : 0;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        int point = text.indexOf('.');
        // With decimals 2, "3.145" becomes "3.14". With decimals 0, "5.3" becomes "5.".
        if (point >= 0 && text.length() - point - 1 > decimals) {
            // The delete fires afterTextChanged again with the shortened text, and that call
            // reports the result. Returning here keeps the longer text from being reported.
            s.delete(point + 1 + decimals, s.length());
            return;
        }
        listener.onResult(check(s.toString(), min, max));
    }
}
