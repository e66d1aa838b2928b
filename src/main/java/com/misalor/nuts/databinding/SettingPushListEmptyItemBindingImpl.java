package com.misalor.nuts.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.misalor.nuts.R;

/**
 * Binding of setting_push_list_empty_item: its text only, with no variables.
 */
public class SettingPushListEmptyItemBindingImpl extends SettingPushListEmptyItemBinding {

    public SettingPushListEmptyItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // No observed fields; only the title view is looked up.
        super(bindingComponent, root, 0, (TextView) root.findViewById(R.id.title));
    }

    /**
     * Nothing is bound, so invalidating and rebinding do nothing, and setVariable refuses every
     * id.
     */
    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
