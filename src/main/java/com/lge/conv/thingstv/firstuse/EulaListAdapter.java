package com.lge.conv.thingstv.firstuse;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lge.conv.thingstv.LLog;
import com.lge.conv.thingstv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one row per id in the mandatory array. Each row is backed by the matching object in
 * eulaInfo's "eulaList", and that object is changed in place. Its "accepted" and "setEnable" flags
 * are the state that checkbox and title colour are rebuilt from on every bind.
 */
public class EulaListAdapter extends RecyclerView.Adapter<EulaListAdapter.EulaHolder> {
    class EulaHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView title;
        ImageView enterButton;
        JSONObject eula;

        public EulaHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.tv_eula_checkbox);
            title = itemView.findViewById(R.id.tv_eulalist_title);
            enterButton = itemView.findViewById(R.id.tv_eula_enter);
        }
    }

    private Context mContext;
    private FSUEulaFragment fsuEulaFragment;
    private JSONObject eulaInfo;
    private JSONArray mandatory, generalTermsList, additionalList;
    private boolean additionalEnable;
    private String country;

    public EulaListAdapter(Context context, JSONObject eulaInfo, JSONArray mandatory, JSONArray generalTermsList, JSONArray additionalList, String country, FSUEulaFragment fsuEulaFragment) {
        mContext = context;

        this.eulaInfo = eulaInfo;
        this.mandatory = mandatory;
        this.generalTermsList = generalTermsList;
        this.additionalList = additionalList;
        this.country = country;
        this.fsuEulaFragment = fsuEulaFragment;
        // Cached so the checkbox listener can tell when acceptance of the general terms flips, and
        // only then reset and refresh the other rows.
        additionalEnable = checkAdditionalEnable();
    }

    @NonNull
    @Override
    public EulaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LLog.e("EulaListAdapter", "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_card_fsu_eula, parent, false);
        return new EulaHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EulaHolder holder, int position) {

        try {
            JSONArray jsonArray = eulaInfo.getJSONArray("eulaList");

            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject tmp = (JSONObject) jsonArray.get(j);

                // Rows are matched by id, not by index. If no "eulaList" entry has the id at this
                // position, the holder keeps whatever it showed before.
                if (mandatory.get(position).equals(tmp.getString("id"))) {
                    // a broken entry is reported and the remaining entries are still scanned
                    try {
                        // The holder only switches objects when the id differs. Rebinding the same
                        // row keeps the same JSONObject, which the click listeners write into.
                        if ((holder.eula == null) || (!holder.eula.getString("id").equals(tmp.getString("id")))) {
                            holder.eula = tmp;
                        }

                        boolean isGeneral = checkGeneral(tmp);

                        holder.title.setText(tmp.getString("title"));
                        holder.title.post(() -> holder.title.setSelected(true));

                        holder.enterButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Marks the entry as opened before the fragment loads the
                                    // text. The path is fileLocation, then country, then "/", then
                                    // fileName, so a fileLocation of "a/" with country "US" and
                                    // fileName "b" gives "a/US/b".
                                    holder.eula.put("isOpen", true);
                                    fsuEulaFragment.getSettings(holder.eula.getString("fileLocation") + country + "/" + holder.eula.getString("fileName"), holder.eula.getString("title"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Type "N" rows have no checkbox and are always enabled. Every other row
                        // gets a visible checkbox. An already accepted row turns the fragment's
                        // agree control on.
                        if (holder.eula.getString("type").equals("N")) {
                            holder.checkBox.setVisibility(View.GONE);
                            holder.eula.put("setEnable", true);
                        } else {
                            holder.checkBox.setVisibility(View.VISIBLE);
                            holder.checkBox.setContentDescription(holder.title.getText());
                            if (holder.eula.getBoolean("accepted")) {
                                fsuEulaFragment.setAgreeEnable(true);
                            }
                        }

                        // A listener left from an earlier bind is still attached at this point.
                        // setChecked here can fire it and write this value back into the entry.
                        holder.checkBox.setChecked(holder.eula.getBoolean("accepted"));
                        holder.checkBox.setEnabled(holder.eula.getBoolean("setEnable"));
                        LLog.e("dhdh", "setEnable = " + holder.eula.getBoolean("setEnable"));

                        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                try {
                                    LLog.e("EulaListAdapter", "isChecked = " + isChecked);
                                    holder.eula.put("accepted", isChecked);

                                    fsuEulaFragment.setAgreeEnable(isChecked);
                                    // additionalEnable is true only while every general term is
                                    // accepted. A change in that value cascades to the rest of the
                                    // list.
                                    boolean tmpAdditionalEnable = additionalEnable;
                                    additionalEnable = checkAdditionalEnable();
                                    // Only rows listed in additionalList follow the new enable
                                    // state directly.
                                    if (checkAdditional(holder.eula.getString("id"))) {
                                        holder.eula.put("setEnable", additionalEnable);
                                    }
                                    if (tmpAdditionalEnable != additionalEnable) {
                                        // When a general term becomes unaccepted, the optional
                                        // non-"N" rows are unchecked before they are disabled, so
                                        // no row stays accepted while disabled.
                                        if (additionalEnable == false) {
                                            changeAccepted();
                                        }
                                        setAdditionalEnable(additionalEnable);
                                    }
                                    isAllChecked();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // General-term rows keep their default colour. Other rows are dimmed to a
                        // translucent variant while disabled.
                        if (!isGeneral) {
                            if (holder.eula.getBoolean("setEnable")) {
                                holder.title.setTextColor(Color.parseColor("#333333"));
                            } else {
                                holder.title.setTextColor(Color.parseColor("#4D333333"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mandatory.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView never reuses a holder from another
        // position.
        return position;
    }

    private boolean checkGeneral(JSONObject eula) {
        for (int i = 0; i < generalTermsList.length(); i++) {
            try {
                if (generalTermsList.get(i).equals(eula.getString("id"))) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private boolean checkAdditional(String id) {
        for (int i = 0; i < additionalList.length(); i++) {
            try {
                if (id.equals(additionalList.get(i).toString())) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns true when every general term found in "eulaList" is accepted. It is also true when
     * the list is empty or no id matches. On a JSON error it returns whatever has been gathered up
     * to that point.
     */
    private boolean checkAdditionalEnable() {
        boolean isCheck = true;
        try {
            JSONArray jsonArray = eulaInfo.getJSONArray("eulaList");

            for (int j = 0; j < generalTermsList.length(); j++) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tmp = (JSONObject) jsonArray.get(i);
                    if (tmp.getString("id").equals(generalTermsList.get(j))) {
                        isCheck &= tmp.getBoolean("accepted");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LLog.e("dhdh", "additional Enable = " + isCheck);
        return isCheck;
    }

    /**
     * Clears "accepted" on every mandatory row that is neither type "N" nor a general term. It
     * does not notify the adapter; setAdditionalEnable, which follows, does that.
     */
    private void changeAccepted() {
        try {
            JSONArray jsonArray = eulaInfo.getJSONArray("eulaList");

            for (int j = 0; j < mandatory.length(); j++) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tmp = (JSONObject) jsonArray.get(i);
                    if (mandatory.get(j).equals(tmp.getString("id"))) {
                        boolean isGeneral = checkGeneral(tmp);
                        if (!tmp.getString("type").equals("N") && !isGeneral) {
                            tmp.put("accepted", false);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the enable flag to the same set of rows that changeAccepted clears, stores it, and
     * redraws all rows.
     */
    public void setAdditionalEnable(boolean enable) {
        try {
            JSONArray jsonArray = eulaInfo.getJSONArray("eulaList");

            for (int j = 0; j < mandatory.length(); j++) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tmp = (JSONObject) jsonArray.get(i);
                    if (mandatory.get(j).equals(tmp.getString("id"))) {

                        boolean isGeneral = checkGeneral(tmp);

                        if (!tmp.getString("type").equals("N") && !isGeneral) {
                            tmp.put("setEnable", enable);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        additionalEnable = enable;
        notifyDataSetChanged();
    }

    /**
     * Reports whether every non-"N", non-general mandatory row is accepted. With no such rows it
     * reports true.
     */
    public void isAllChecked() {
        boolean isCheck = true;
        try {
            JSONArray jsonArray = eulaInfo.getJSONArray("eulaList");

            for (int j = 0; j < mandatory.length(); j++) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tmp = (JSONObject) jsonArray.get(i);
                    if (mandatory.get(j).equals(tmp.getString("id"))) {

                        boolean isGeneral = checkGeneral(tmp);

                        if (!tmp.getString("type").equals("N") && !isGeneral) {
                            isCheck &= tmp.getBoolean("accepted");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fsuEulaFragment.selectAll(isCheck);
    }
}
