package com.misalor.nuts.autoorder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.widget.NumberPicker;

/**
 * Shows a stepped number picker and reports the chosen index to the listener only when OK is
 * pressed.
 */
public class NumberpickerDialog extends DialogFragment {

    String title;
    String subtitle;
    int minValue, maxValue, step, defValue;

    private NumberPicker.OnValueChangeListener valueChangeListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final NumberPicker picker = new NumberPicker(getActivity());

        title = getArguments().getString("title");
        subtitle = getArguments().getString("subtitle");
        minValue = getArguments().getInt("minvalue");
        maxValue = getArguments().getInt("maxvalue");
        step = getArguments().getInt("step");
        defValue = getArguments().getInt("defvalue");

        String[] array =  getArrayWithSteps(minValue, maxValue, step);

        // The picker works on indices into the stepped value array
        picker.setMinValue(0);
        // Highest index, e.g. min 10, max 30, step 5 gives (30-10)/5 = 4, so indices 0..4.
        picker.setMaxValue((maxValue - minValue)/step);
        picker.setDisplayedValues(array);
        // Default value mapped to its index, e.g. defValue 20 with min 10 and step 5 gives index
        // 2.
        picker.setValue((defValue - minValue)/step);
        // Blocks keyboard editing so only the displayed stepped values can be chosen.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(subtitle);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the picker index, not the displayed number, as both old and new value;
                // the caller must map it back as min + index * step.
                valueChangeListener.onValueChange(picker, picker.getValue(), picker.getValue());

            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setView(picker);
        return builder.create();
    }

    public NumberPicker.OnValueChangeListener getValueChangeListener() {
        return valueChangeListener;
    }

    public void setValueChangeListener(NumberPicker.OnValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    /**
     * Builds the labels min, min+step, ... up to max; a step of 0 throws ArithmeticException.
     */
    public String[]  getArrayWithSteps(int min, int max, int step){
        // Size must match the picker index range, e.g. (30-10)/5 + 1 = 5 labels.
        int size =  (max - min)/step + 1;
        String[] array = new String[size];

        for(int i=0;i<size;i++){
            array[i] = String.valueOf(i*step + min);
        }
        return array;
    }
}
