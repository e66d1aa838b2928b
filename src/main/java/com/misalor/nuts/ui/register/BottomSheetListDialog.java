package com.misalor.nuts.ui.register;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.misalor.nuts.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet with an optional title and a list to pick one row from; picking closes it.
 */
public class BottomSheetListDialog extends BottomSheetDialogFragment {
    private String title;
    private boolean expandable;
    private final List<BottomSheetController.ListItem> items = new ArrayList<>();
    private BottomSheetController.OnItemClickListener itemClickListener;

    public static class Builder {
        /**
         * The builder fills this one instance, and build() returns it; building twice gives the
         * same dialog.
         */
        private final BottomSheetListDialog dialog = new BottomSheetListDialog();

        public Builder setTitle(String title) {
            dialog.title = title;
            return this;
        }

        /** Opens the sheet fully expanded. */
        public Builder setExpandable(boolean expandable) {
            dialog.expandable = expandable;
            return this;
        }

        public Builder setItemList(List<BottomSheetController.ListItem> items) {
            // Clearing first means a second call replaces the items rather than adding to them.
            dialog.items.clear();
            dialog.items.addAll(items);
            return this;
        }

        public Builder setItemClickListener(BottomSheetController.OnItemClickListener listener) {
            dialog.itemClickListener = listener;
            return this;
        }

        public BottomSheetListDialog build() {
            return dialog;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_list_dialog, container, false);
        TextView titleView = view.findViewById(R.id.bottom_sheet_title);
        titleView.setText(title);
        // A null or empty title hides the title view, so the list starts at the top of the sheet.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        RecyclerView list = view.findViewById(R.id.bottom_sheet_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new BottomSheetController(items, position -> {
            // The sheet is dismissed before the listener runs, so anything the listener opens
            // comes up as this sheet closes.
            dismiss();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is done in onStart because the dialog and its behavior exist by then. Without it,
        // the sheet opens at its peek height. Other dialog types are left alone.
        if (expandable && getDialog() instanceof BottomSheetDialog) {
            ((BottomSheetDialog) getDialog()).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
