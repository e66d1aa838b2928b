package com.misalor.nuts.autoorder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.misalor.nuts.R;

/**
 * A row whose checked state is the state of its child radio_button, so list choice modes can check
 * the whole row.
 */
public class ChoiceLinearLayout extends LinearLayout implements Checkable {

    public ChoiceLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        // Expects a child with id radio_button; without it this throws a NullPointerException.
        RadioButton radio = findViewById(R.id.radio_button);
        return radio.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        RadioButton radio = findViewById(R.id.radio_button);
        // Only writes when the state differs, so radio listeners fire only on a real change.
        if (radio.isChecked() != checked) {
            radio.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        setChecked(!((RadioButton)findViewById(R.id.radio_button)).isChecked());
    }
}
