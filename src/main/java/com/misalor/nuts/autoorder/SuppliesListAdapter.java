package com.misalor.nuts.autoorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.model.css.autoorder.Details;
import com.misalor.nuts.model.css.autoorder.Items;
import com.misalor.nuts.model.css.autoorder.Profiles;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Renders one row per supply. Relies on the profile's disposables list lining up index-by-index
 * with the items list, since both are read at the same position.
 */
public class SuppliesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<Items> mSuppliesList;
    private SuppliesListViewHolder.ISuppliesLIstItemSelectedInterface mListener;
    private final Profiles profiles;
    /**
     * Divisor used to turn millilitre values into litres.
     */
    private static final float CONVERT_CALC_INT_TO_FLOAT = 1000;
    private static final int CAPACITY_VALUE = 0;
    private static final int THRESHOLD_VALUE = 1;
    private static final int REMAINING_VALUE = 2;

    public SuppliesListAdapter(Context context, SuppliesListViewHolder.ISuppliesLIstItemSelectedInterface listener, Profiles profiles) {
        mContext = context;
        mSuppliesList = new ArrayList<>();
        mListener = listener;
        this.profiles = profiles;
    }

    @NotNull
    @Override
    public SuppliesListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.supplies_item, parent, false);

        return new SuppliesListViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SuppliesListViewHolder) {
            bindItem((SuppliesListViewHolder) holder, position);
        }
    }

    private void bindItem(SuppliesListViewHolder holder, int position) {
        Items supplies = mSuppliesList.get(position);
        Details details = supplies.getDetails();
        String disposableType = supplies.getType();
        String disposalUnit = profiles.getDisposables().get(position).getDisposalUxInfo().disposalUnit;
        // Millilitre values are shown in litres; convertFormat does the scaling.
        if ("ml".equals(disposalUnit)) {
            disposalUnit = "L";
        }

        holder.suppliesName.setText(AutoOrderService.getTranslateString(mContext, details.getDisposableType()));
        if ("filterDisposable".equals(disposableType) && details.getActive() != null && details.getActive()) {
            holder.descriptionText1.setText(mContext.getResources().getString(R.string.CP_AUTOORDER_ALREADY_SET));
        } else if(details.getRemaining() != null && details.getThreshold() != null) {
            String remainingValue = "L".equals(disposalUnit) ? convertFormat(details.getRemaining(), REMAINING_VALUE) : String.valueOf(details.getRemaining());
            String thresholdValue = "L".equals(disposalUnit) ? convertFormat(details.getThreshold(), THRESHOLD_VALUE) : String.valueOf(details.getThreshold());
            if(details.getActive() != null) {
                // Rows are updated only when the active flag is set; otherwise the bound views
                // keep whatever text they already had.
                holder.descriptionText1.setText(details.getActive() ? remainingValue + "" + disposalUnit + " 남음, " : "자동주문 일시 중지");
                holder.descriptionText2.setText(details.getActive() ? thresholdValue + "" + disposalUnit + " 이하일 때 자동주문" : "");
            }
        } else if (details.getActive() == null && details.getRemaining() == null && details.getThreshold() == null){
            holder.descriptionText1.setText(mContext.getResources().getString(R.string.CP_UX30_AI_NOT_SET));
            holder.descriptionText2.setText("");
        }
    }

    /**
     * Formats a millilitre value as litres. Thresholds always get one decimal place. Other values
     * get one decimal only when there is a fractional part: for example, 1500 becomes "1.5" and
     * 2000 becomes "2".
     */
    private String convertFormat(int value, int type) {
        float convertCalcFloat = value / CONVERT_CALC_INT_TO_FLOAT;
        int convertCalcInt = (int) convertCalcFloat;

        if (type == THRESHOLD_VALUE || (convertCalcFloat - convertCalcInt) > 0) {
            // String.format uses the default locale, so the decimal separator may be a comma.
            return String.format("%.1f", convertCalcFloat);
        }

        return String.format("%.0f", convertCalcFloat);
    }

    @Override
    public int getItemCount() {
        return mSuppliesList.size();
    }

    /**
     * The diff is computed before the backing list is replaced, because the callback reads the old
     * list directly.
     */
    public void setList(List<Items> newSuppliesList) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new SuppliesListDiffUtil(mSuppliesList, newSuppliesList));
        mSuppliesList.clear();
        mSuppliesList.addAll(newSuppliesList);
        diffResult.dispatchUpdatesTo(this);
    }
}
