package com.lge.conv.thingstv.firstuse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lge.conv.thingstv.LLog;
import com.lge.conv.thingstv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * First-use terms screen: a "select all" box, the EulaListAdapter rows and an agree button. The
 * arguments carry the terms (ARG_EULA_INFO, an object with "eulaList") and the id lists as JSON
 * arrays. Agreeing hands the updated terms back as the fragment result REQUEST_KEY.
 */
public class FSUEulaFragment extends Fragment {
    private static final String TAG = "FSUEulaFragment";

    public static final String REQUEST_KEY = "fsu_eula";
    public static final String ARG_EULA_INFO = "eula_info";
    public static final String ARG_MANDATORY = "mandatory";
    public static final String ARG_GENERAL_TERMS = "general_terms";
    public static final String ARG_ADDITIONAL = "additional";
    public static final String ARG_COUNTRY = "country";

    private JSONObject eulaInfo;
    private EulaListAdapter adapter;
    private CheckBox selectAll;
    private Button agree;

    /**
     * Every list travels as a JSON string so that the arguments survive recreation.
     */
    public static FSUEulaFragment newInstance(String eulaInfo, String mandatory, String generalTerms, String additional, String country) {
        Bundle args = new Bundle();
        args.putString(ARG_EULA_INFO, eulaInfo);
        args.putString(ARG_MANDATORY, mandatory);
        args.putString(ARG_GENERAL_TERMS, generalTerms);
        args.putString(ARG_ADDITIONAL, additional);
        args.putString(ARG_COUNTRY, country);
        FSUEulaFragment fragment = new FSUEulaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        selectAll = new CheckBox(inflater.getContext());
        selectAll.setText(R.string.tv_eula_select_all);
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        agree = new Button(inflater.getContext());
        agree.setText(R.string.tv_eula_agree);
        // Stays disabled until checkAll or the adapter enables it.
        agree.setEnabled(false);
        root.addView(selectAll);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(agree);

        Bundle args = requireArguments();
        // On bad JSON the list gets no adapter and the screen shows no rows.
        try {
            eulaInfo = new JSONObject(args.getString(ARG_EULA_INFO));
            adapter = new EulaListAdapter(getContext(), eulaInfo, new JSONArray(args.getString(ARG_MANDATORY)),
                    new JSONArray(args.getString(ARG_GENERAL_TERMS)), new JSONArray(args.getString(ARG_ADDITIONAL)),
                    args.getString(ARG_COUNTRY), this);
            list.setAdapter(adapter);
        } catch (JSONException e) {
            LLog.e(TAG, "invalid terms: " + e);
        }

        // Only a user click runs checkAll. selectAll(boolean) uses setChecked, which fires no
        // click listener, so the adapter can sync the box without re-applying to every row.
        selectAll.setOnClickListener(v -> checkAll(selectAll.isChecked()));
        agree.setOnClickListener(v -> {
            Bundle result = new Bundle();
            // The result carries the same JSON, now holding the "accepted" flags set on its
            // entries.
            result.putString(ARG_EULA_INFO, eulaInfo.toString());
            getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
        });
        return root;
    }

    /** Accepts or clears every enabled row that has a checkbox (type other than "N"). */
    private void checkAll(boolean checked) {
        try {
            JSONArray entries = eulaInfo.getJSONArray("eulaList");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // Rows of type "N" and disabled rows keep their own "accepted" value.
                if (!"N".equals(entry.optString("type")) && entry.optBoolean("setEnable")) {
                    entry.put("accepted", checked);
                }
            }
        } catch (JSONException e) {
            LLog.e(TAG, "checkAll: " + e);
        }
        // With "select all" on, agreeing is allowed; with it cleared, agreeing is not.
        setAgreeEnable(checked);
        // The rows redraw from the changed JSON.
        adapter.notifyDataSetChanged();
    }

    /** Shows the terms text stored under path in the assets, titled title. */
    public void getSettings(String path, String title) {
        StringBuilder text = new StringBuilder();
        // Read as UTF-8, with each line ending in '\n'.
        try (InputStream in = requireContext().getAssets().open(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            // A missing asset still opens the dialog, just with an empty body.
            LLog.e(TAG, "getSettings no text at " + path);
        }
        TextView body = new TextView(requireContext());
        body.setText(text);
        new AlertDialog.Builder(requireContext()).setTitle(title).setView(body)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void setAgreeEnable(boolean enable) {
        // The views exist only after onCreateView, and the adapter may call in before or after.
        if (agree != null) {
            agree.setEnabled(enable);
        }
    }

    public void selectAll(boolean checked) {
        if (selectAll != null) {
            selectAll.setChecked(checked);
        }
    }
}
