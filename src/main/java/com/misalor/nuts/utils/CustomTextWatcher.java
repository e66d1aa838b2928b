package com.misalor.nuts.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

/**
 * Watches a name field against a limit in UTF-8 bytes and reports its state: 2 over the limit, 1
 * empty (nothing to save), 0 fine.
 */
public class CustomTextWatcher implements TextWatcher {
    public static final int STATE_OK = 0;
    public static final int STATE_EMPTY = 1;
    public static final int STATE_OVER_LIMIT = 2;

    public interface StateListener {
        void onState(int state);
    }

    private final EditText editText;
    private final int maxBytes;
    private final StateListener listener;

    public CustomTextWatcher(EditText editText, int maxBytes, StateListener listener) {
        this.editText = editText;
        this.maxBytes = maxBytes;
        this.listener = listener;
    }

    /**
     * Whitespace-only text counts as empty, even when it is over the limit. The limit is in bytes,
     * not characters. For example, "é" is 2 bytes in UTF-8, so with maxBytes 10 five of them fit
     * (10) and six (12) are over.
     */
    static int state(String text, int maxBytes) {
        if (text.trim().isEmpty()) {
            return STATE_EMPTY;
        }
        return text.getBytes(StandardCharsets.UTF_8).length > maxBytes ? STATE_OVER_LIMIT : STATE_OK;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reports after every edit, even when the state has not changed.
        listener.onState(state(s.toString(), maxBytes));
    }
}
