package com.misalor.nuts.thingstv.magiclink;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misalor.nuts.R;

/**
 * The only Magic Link page while the programme offers nothing or the TV reported an error.
 */
public class EmptyFragment extends MagicLinkFragment {

    /**
     * Takes no arguments: the page shows the same text in every case.
     */
    public static EmptyFragment newInstance() {
        return new EmptyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code rather than from a layout. The text is centred in whatever space the pager
        // gives the page.
        TextView empty = new TextView(inflater.getContext());
        empty.setGravity(Gravity.CENTER);
        empty.setText(R.string.tv_no_info);
        return empty;
    }
}
