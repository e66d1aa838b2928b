package com.misalor.nuts.csscontents;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.misalor.nuts.R;
import com.misalor.nuts.model.css.CssContentItemsItem;
import com.misalor.nuts.network.NetworkError;
import com.misalor.nuts.repository.css.CssContentsRepository;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The CSS notices, newest first; a tap shows the notice. Seeing the list records the newest
 * notice as seen ("show_notice_id"), which clears the drawer's new badge.
 */
public class CssContentsActivity extends LocaleChangableActivity {
    private final List<CssContentItemsItem> contents = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_css_contents);
        setTitle(R.string.CP_POP_TITLE_NOTICE_W);

        ListView list = findViewById(R.id.css_contents_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // contents and the adapter are filled in the same order, so the tapped position
            // indexes both.
            CssContentItemsItem item = contents.get(position);
            new AlertDialog.Builder(this)
                    .setTitle(item.parentItem.title)
                    .setMessage(item.parentItem.content)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        });

        CssContentsViewModel viewModel = new CssContentsViewModel(this, false);
        viewModel.getContentListWithNetworkStatus().observe(this, this::showContents);
        viewModel.updateNoticeContentList();
    }

    @SuppressWarnings("unchecked")
    private void showContents(CssContentsRepository.CssResult cssResult) {
        // On failure the list on screen is left as it was and only a toast is shown.
        if (cssResult.status != NetworkError.CODE_SUCCESS || cssResult.responseList == null) {
            Toast.makeText(this, R.string.CP_UX30_POPUP_CANNOT_CONNECT_NETWORK, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both lists are cleared before filling, so a repeated result does not add duplicate rows.
        contents.clear();
        adapter.clear();
        contents.addAll((List<CssContentItemsItem>) cssResult.responseList);
        for (CssContentItemsItem item : contents) {
            adapter.add(item.parentItem.title);
        }
        // The first item is taken as the newest. With an empty list the stored id stays unchanged.
        if (!contents.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("show_notice_id", contents.get(0).parentItem.id).apply();
        }
    }
}
