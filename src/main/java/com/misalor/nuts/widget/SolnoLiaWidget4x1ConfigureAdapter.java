package com.misalor.nuts.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.edit.helper.OnStartDragListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One of the two product lists of the 4x1 widget setup: the products chosen for the widget (in
 * widget order, dragged to reorder) or the products left to choose. Checking a row moves it to
 * the other list through the activity's callback; at most MAX_WIDGET_PRODUCT_COUNT are chosen.
 */
public class SolnoLiaWidget4x1ConfigureAdapter extends RecyclerView.Adapter<SolnoLiaWidget4x1ConfigureAdapter.ViewHolder> {
    private final Context context;
    private final SolnoLiaWidget4x1ConfigureActivity.SelectedProductChangeCallback callback;
    private final boolean isSelectedList;
    private final String storedHomeId;
    private final List<String> storedProductIds;
    private final OnStartDragListener dragStartListener;
    private final List<RoomInfo> roomList = new ArrayList<>();
    /**
     * Mirrors whether the chosen list is full. While it is set, rows of the other list cannot be
     * checked.
     */
    private boolean maxLimit;
    /**
     * The stored products are applied only once, so later reloads of the same home keep the user's
     * changes.
     */
    private boolean storedRestored;

    List<Product> productItemList = new ArrayList<>();

    class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView alias;
        final TextView room;
        final ImageView handle;

        ViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.widget_4x1_item_check);
            alias = view.findViewById(R.id.widget_4x1_item_alias);
            room = view.findViewById(R.id.widget_4x1_item_room);
            handle = view.findViewById(R.id.widget_4x1_item_handle);
        }
    }

    public SolnoLiaWidget4x1ConfigureAdapter(Context context,
                                             SolnoLiaWidget4x1ConfigureActivity.SelectedProductChangeCallback callback,
                                             boolean isSelectedList, String storedHomeId, List<String> storedProductIds,
                                             OnStartDragListener dragStartListener) {
        this.context = context;
        this.callback = callback;
        this.isSelectedList = isSelectedList;
        this.storedHomeId = storedHomeId;
        this.storedProductIds = storedProductIds;
        this.dragStartListener = dragStartListener;
    }

    public List<Product> getProducts() {
        return productItemList;
    }

    public int getProductItemCount() {
        return productItemList.size();
    }

    public void addProductItem(Product product) {
        productItemList.add(product);
        // The limit is reported after every change so the activity learns when the chosen list
        // fills or frees up.
        notifyItemInserted(productItemList.size() - 1);
        notifyLimit();
    }

    public void removeProductItem(Product product) {
        int index = productItemList.indexOf(product);
        if (index >= 0) {
            productItemList.remove(index);
            notifyItemRemoved(index);
        }
        // Runs even when the product was not in the list, so the activity always gets the current
        // state.
        notifyLimit();
    }

    public void setMaxLimit(boolean limit) {
        if (maxLimit != limit) {
            maxLimit = limit;
            // The activity's static flag is kept in step with this adapter's flag.
            SolnoLiaWidget4x1ConfigureActivity.isMaxLimit = limit;
            // Every row is rebound so each checkbox's enabled state follows the new limit.
            notifyDataSetChanged();
        }
    }

    public void setRoomData(List<RoomInfo> rooms) {
        roomList.clear();
        roomList.addAll(rooms);
        notifyDataSetChanged();
    }

    /**
     * The chosen list keeps its products that still belong to the home, and at the first load of
     * the stored home takes the stored products in their stored order; the other list shows the
     * products given.
     */
    public void setData(List<Product> products, boolean isEmpty, String homeId) {
        List<Product> result = new ArrayList<>();
        if (!isEmpty) {
            if (!isSelectedList) {
                result.addAll(products);
            } else if (!storedRestored && homeId.equals(storedHomeId)) {
                storedRestored = true;
                // Stored ids no longer in the home are skipped and the rest keep their stored
                // order, up to the maximum. For example, stored a, b, c with b gone gives a, c.
                for (String productId : storedProductIds) {
                    Product product = findProduct(products, productId);
                    if (product != null && result.size() < SolnoLiaWidget4x1ConfigureActivity.MAX_WIDGET_PRODUCT_COUNT) {
                        result.add(product);
                    }
                }
            } else {
                // Keeps the current order but takes the fresh Product objects from products.
                // Chosen products that left the home are dropped.
                for (Product chosen : productItemList) {
                    Product product = findProduct(products, chosen.productId);
                    if (product != null) {
                        result.add(product);
                    }
                }
            }
        }
        // When isEmpty is true, the list becomes empty.
        productItemList = result;
        notifyDataSetChanged();
        notifyLimit();
    }

    private static Product findProduct(List<Product> products, String productId) {
        for (Product product : products) {
            // The first match wins. Every product in the list needs a non-null productId.
            if (product.productId.equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private void notifyLimit() {
        if (isSelectedList) {
            // Only the chosen list reports. Reaching the maximum, not just passing it, counts as
            // full.
            callback.onSelectedMaxLimit(productItemList.size() >= SolnoLiaWidget4x1ConfigureActivity.MAX_WIDGET_PRODUCT_COUNT);
        }
    }

    /** Moves a chosen product within the list (drag and drop). */
    public void onItemMove(int fromPosition, int toPosition) {
        // Positions outside the list are ignored, such as NO_POSITION (-1) from a holder that is
        // no longer bound.
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= productItemList.size() || toPosition >= productItemList.size()) {
            return;
        }
        Collections.swap(productItemList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    private String getRoomName(Product product) {
        // An empty room id, or one not in roomList, shows as unassigned.
        if (!TextUtils.isEmpty(product.roomId)) {
            for (RoomInfo room : roomList) {
                if (product.roomId.equals(room.roomId)) {
                    return room.roomName;
                }
            }
        }
        return context.getString(R.string.CP_UX30_APP_UNASSIGNED);
    }

    @Override
    public int getItemCount() {
        return productItemList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.widget_config_4x1_item, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Product product = productItemList.get(position);
        holder.alias.setText(product.alias);
        holder.room.setText(getRoomName(product));
        // Cleared before setChecked, so that rebinding a recycled row does not fire the callback
        // of the product it showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(isSelectedList);
        // A product can only be added while fewer than the maximum are chosen.
        holder.checkBox.setEnabled(isSelectedList || !maxLimit);
        holder.checkBox.setOnCheckedChangeListener((button, checked) -> {
            // The position is read at click time because the row may have moved since it was
            // bound.
            int index = holder.getAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                // Rows are bound checked only in the chosen list. An unchecked row there means
                // remove, and a checked row in the other list means add.
                callback.onSelectedChanged(index, productItemList.get(index).productId, checked);
            }
        });
        holder.handle.setVisibility(isSelectedList ? View.VISIBLE : View.GONE);
        holder.handle.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragStartListener.onStartDrag(holder);
            }
            // Returning false lets the touch go on to the view. The drag itself is started on
            // ACTION_DOWN, since long-press dragging is off.
            return false;
        });
    }
}
