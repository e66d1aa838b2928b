package com.misalor.nuts.ui.dashboard;

import android.content.Context;
import android.support.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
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
 * Selectable product list. Tapped rows build up in clickedProducts in tap order.
 */
public class GroupEditAdapter extends RecyclerView.Adapter<GroupEditAdapter.GroupViewHolder> {
    private static final String logTag = "GroupEditAdapter";

    private ArrayList<Product> products;
    private ArrayList<Product> clickedProducts = new ArrayList<>();
    private Context context;

    public GroupEditAdapter(Context context) {
		Log.d(logTag, "ProductAdapter: ");
        products = new ArrayList<>();
        this.context = context;
    }

    public List<Product> getClickedItem() {
        return Collections.unmodifiableList(clickedProducts);
    }

    public void setProducts(List<Product> productList) {
		Log.d(logTag, "setProducts: ");
		// Resets the selection along with the data. There is no notifyDataSetChanged call here, so
		// the caller must refresh the view.
		clickedProducts.clear();
		products.clear();
		products.addAll(productList);
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		Log.d(logTag, "onCreateViewHolder: ");
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.product_group_item, parent, false);

        return new GroupViewHolder(view);
    }

	@Override
	public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
		Product product = products.get(position);
        holder.nameText.setText(product.alias);
		Glide.with(context)
			.load(product.iconUrl)
			.placeholder(R.drawable.setting_img_appinfo_nor)
			.error(R.drawable.sys)
			.into(holder.iconImage);

		// Checked state lives in the holder, not the product. It is restored from clickedProducts
		// on every bind so a recycled holder shows the new row's state.
		holder.setChecked(clickedProducts.contains(product));
		holder.checkImage.setVisibility(holder.isChecked() ? View.VISIBLE : View.GONE);
		holder.setClickListener(position1 -> {
			holder.toggle();
			if(holder.isChecked()){
				holder.checkImage.setVisibility(View.VISIBLE);
				clickedProducts.add(product);
			} else {
				holder.checkImage.setVisibility(View.GONE);
				// Removal uses Product.equals. Without an override that is identity, which works
				// because the same instance was added.
				clickedProducts.remove(product);
			}
		});
	}

	@Override
	public int getItemCount() {
		return products.size();
	}

    public interface OnListItemClickListener {
        void onListItemClick(int position);
    }

    /**
     * Holder stores its own checked flag. setChecked only updates the flag, and the check image is
     * changed separately.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder implements Checkable {
        TextView nameText;
		ImageView iconImage;
		ImageView checkImage;
        RelativeLayout itemLayout;
        OnListItemClickListener clickListener;
		boolean checked;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
                nameText = itemView.findViewById(R.id.text);
				iconImage = itemView.findViewById(R.id.product_icon_image);
				checkImage = itemView.findViewById(R.id.check);
                itemLayout = itemView.findViewById(R.id.item);
                // The listener is set on every bind. A tap before the first bind would hit a null
                // listener.
                itemLayout.setOnClickListener(view -> clickListener.onListItemClick(getAdapterPosition()));
        }
		public void setClickListener(OnListItemClickListener listener){
			this.clickListener = listener;
		}
		@Override
		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		@Override
		public boolean isChecked() {
			return this.checked;
		}

		@Override
		public void toggle() {
			setChecked(!checked);
		}
    }
}
