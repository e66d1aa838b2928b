package com.misalor.nuts.ui.dashboard;

import android.content.Context;
import android.support.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists products with five attribute checkboxes. A tap writes straight into the Product objects in
 * the list, so getItems returns the edited values.
 */
public class AttributeEditAdapter extends RecyclerView.Adapter<AttributeEditAdapter.AttributeViewHolder> {
    private static final String logTag = "AttributeEditAdapter";
    
    private ArrayList<Product> products;
    private Context context;
    
    public AttributeEditAdapter(Context context) {
		Log.d(logTag, "ProductAdapter: ");
        products = new ArrayList<>();
        this.context = context;
    }
    
    public List<Product> getItems() {
        // The wrapper blocks adding or removing items, but the Product objects inside are the same
        // instances and stay editable.
        return Collections.unmodifiableList(products);
    }
    
    public void setProducts(List<Product> productList) {
		Log.d(logTag, "setProducts: ");
		// Copies the entries into the adapter's own list, so later changes to the caller's list do
		// not affect it.
		products.clear();
		products.addAll(productList);
		notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AttributeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		Log.d(logTag, "onCreateViewHolder: ");
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.product_attribute_item, parent, false);
        
        return new AttributeViewHolder(view);
    }

	@Override
	public void onBindViewHolder(@NonNull AttributeViewHolder holder, int position) {
		Product product = products.get(position);
        holder.aliasText.setText(product.alias);
		// Shows the placeholder while the icon loads and the error drawable if the load fails.
		Glide.with(context)
			.load(product.iconUrl)
			.placeholder(R.drawable.setting_img_appinfo_nor)
			.error(R.drawable.sys)
			.into(holder.iconImage);
        
        // Checked state is set from the product on every bind, because recycled holders still show
        // the previous row's state.
        holder.displayableCheck.setChecked(product.displayableYn);
        holder.groupableCheck.setChecked(product.groupableYn);
        holder.controllableCheck.setChecked(product.controllableYn);
        holder.combinedCheck.setChecked(product.combinedProductYn);
        holder.masterCheck.setChecked(product.masterYn);
        
        // Listeners are replaced on each bind. Each one captures this position's product, so a
        // recycled holder never writes to the old row.
        holder.displayableCheck.setOnClickListener(v -> {
            // Reads the box after the click has toggled it, so the product receives the new state.
            product.displayableYn = holder.displayableCheck.isChecked();
        });
        
        holder.groupableCheck.setOnClickListener(v -> {
            product.groupableYn = holder.groupableCheck.isChecked();
        });
        
        holder.controllableCheck.setOnClickListener(v -> {
            product.controllableYn = holder.controllableCheck.isChecked();
        });
        
        holder.combinedCheck.setOnClickListener(v -> {
            product.combinedProductYn = holder.combinedCheck.isChecked();
        });
        
        holder.masterCheck.setOnClickListener(v -> {
            product.masterYn = holder.masterCheck.isChecked();
        });
	}

	@Override
	public int getItemCount() {
		return products.size();
	}
    
    /**
     * Plain lookups by id. The five attribute ids map in order to displayable, groupable,
     * controllable, combined and master.
     */
    class AttributeViewHolder extends RecyclerView.ViewHolder {
        TextView aliasText;
        ImageView iconImage;
        RelativeLayout itemLayout;
        CheckBox displayableCheck;
        CheckBox groupableCheck;
        CheckBox controllableCheck;
        CheckBox combinedCheck;
        CheckBox masterCheck;
        
        public AttributeViewHolder(@NonNull View itemView) {
            super(itemView);
                aliasText = itemView.findViewById(R.id.text);
                iconImage = itemView.findViewById(R.id.product_icon_image);
                itemLayout = itemView.findViewById(R.id.item);
                displayableCheck = itemView.findViewById(R.id.attribute1);
                groupableCheck = itemView.findViewById(R.id.attribute2);
                controllableCheck = itemView.findViewById(R.id.attribute3);
                combinedCheck = itemView.findViewById(R.id.attribute4);
                masterCheck = itemView.findViewById(R.id.attribute5);
        }
    }
}
