package com.misalor.nuts.thingstv.magiclink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows at most six keywords, each a row that opens the keyword's URI in a viewer when tapped.
 */
public class KeywordsListAdapter extends RecyclerView.Adapter<KeywordsListAdapter.ViewHolder> {

    private static final String logTag = KeywordsListAdapter.class.getSimpleName();

    private List<ThingsFeature.Keyword> keywords;
    private final Context context;

    public KeywordsListAdapter(Context context, List<ThingsFeature.Keyword> keywords) {
        // Copies the list so later changes to the caller's list do not reach the adapter unless
        // setKeywords is called.
        this.keywords = new ArrayList<>(keywords);
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_keywords, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final String keyword = keywords.get(position).getText();
        holder.mKeyword.setText(keyword);

        // Spoken label joins the keyword with a note that tapping opens something new.
        String description = keyword + ", " + context.getString(R.string.accessibility_tv_open_new);
        holder.mView.setContentDescription(description);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the keywords list at click time, so a list replaced by setKeywords after
                // binding can give a different item here.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(keywords.get(position).getUri()));
                MagicLinkUtils.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Caps the rows at six; a list of ten keywords still shows only the first six, and an
        // empty list shows none.
        return Math.min(6,keywords.size());
    }

    /**
     * Does not notify the RecyclerView; the caller must call notifyDataSetChanged for the new list
     * to appear.
     */
    public void setKeywords(List<ThingsFeature.Keyword> keywords) {
        this.keywords = new ArrayList<>(keywords);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mKeyword;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mKeyword = view.findViewById(R.id.keywords);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mKeyword.getText() + "'";
        }
    }

}
