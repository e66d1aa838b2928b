package com.misalor.nuts.ui.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.databinding.ActivityPushHistoryBinding;
import com.misalor.nuts.npm.push.PushInfo;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

import java.util.List;

/**
 * The push messages that the app has stored, newest first, or a line saying there are none.
 */
public class PushHistoryActivity extends LocaleChangableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityPushHistoryBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_push_history);
        PushHistoryViewModel viewModel = new ViewModelProvider(this).get(PushHistoryViewModel.class);
        binding.setViewModel(viewModel);
        setSupportActionBar(binding.myToolbar);
        binding.titleText.setText(R.string.appsettings_push_history);

        // Read once, when the screen is created. The adapter below indexes this same list, so it
        // stays fixed while the screen is open.
        List<PushInfo> messages = viewModel.getMessages(this);
        binding.noHistoryTextView.setText(R.string.appsettings_no_push_history);
        // The line saying there is no history shows only when the list is empty.
        binding.noHistoryTextView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The platform's two-line row: text1 gets the push title and text2 the message
                // body.
                View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                // An anonymous subclass, because RecyclerView.ViewHolder is abstract. No views are
                // cached, so each bind looks up both text views.
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Position 0 is the newest message, because getMessages sorts by time, newest
                // first.
                PushInfo message = messages.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(message.getTitle());
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(message.getMessage());
            }

            @Override
            public int getItemCount() {
                return messages.size();
            }
        });
    }
}
