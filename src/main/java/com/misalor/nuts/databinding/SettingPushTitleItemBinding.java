package com.misalor.nuts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.misalor.nuts.R;

/**
 * Binding of setting_push_title_item: a section title of the push settings list.
 */
public class SettingPushTitleItemBinding implements ViewBinding {
    private final View root;
    @NonNull
    public final TextView title;

    private SettingPushTitleItemBinding(View root) {
        this.root = root;
        this.title = root.findViewById(R.id.title);
    }

    @NonNull
    public static SettingPushTitleItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // With attachToParent true, inflate returns the parent, and the title is then looked up in
        // the parent.
        return new SettingPushTitleItemBinding(inflater.inflate(R.layout.setting_push_title_item, parent, attachToParent));
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }

    /**
     * Null clears the title.
     */
    public void setTitle(@Nullable String text) {
        title.setText(text);
    }
}
