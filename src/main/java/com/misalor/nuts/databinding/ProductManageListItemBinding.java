package com.misalor.nuts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.ui.settings.productmanage.ProductManageViewModel;

/**
 * Binding for product_manage_list_item: a product row showing the product's alias and its room's
 * name. Variables: productItem (59), roomItem (64), vm.
 */
public class ProductManageListItemBinding extends ViewDataBinding {
    /**
     * These must equal the BR ids of productItem and roomItem. Any other id, vm included, is
     * refused by setVariable.
     */
    private static final int BR_PRODUCT_ITEM = 59;
    private static final int BR_ROOM_ITEM = 64;

    @NonNull
    public final ConstraintLayout eachItem;
    @NonNull
    public final CheckBox checkBox2;
    @NonNull
    public final ImageView listenterbtn;
    @NonNull
    public final TextView productAlias;
    @NonNull
    public final TextView roomName;

    @Nullable
    private Product mProductItem;
    @Nullable
    private String mRoomItem;
    @Nullable
    private ProductManageViewModel mVm;
    /**
     * Starts true so that the first pending-bindings check binds the initial texts.
     */
    private boolean dirty = true;

    protected ProductManageListItemBinding(@NonNull View root) {
        // No binding component and no observed fields: the row changes only through the setters,
        // never by observation.
        super(null, root, 0);
        eachItem = root.findViewById(R.id.each_item);
        checkBox2 = root.findViewById(R.id.checkBox2);
        listenterbtn = root.findViewById(R.id.listenterbtn);
        productAlias = root.findViewById(R.id.product_manage_alias);
        roomName = root.findViewById(R.id.product_manage_room);
    }

    @NonNull
    public static ProductManageListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return new ProductManageListItemBinding(inflater.inflate(R.layout.product_manage_list_item, root, attachToRoot));
    }

    @Nullable
    public Product getProductItem() {
        return mProductItem;
    }

    public void setProductItem(@Nullable Product productItem) {
        mProductItem = productItem;
        // A new product or room marks the whole row dirty. setVm does not, because no view here
        // reads the model.
        invalidateAll();
    }

    public void setRoomItem(@Nullable String roomItem) {
        mRoomItem = roomItem;
        invalidateAll();
    }

    public void setVm(@Nullable ProductManageViewModel vm) {
        mVm = vm;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // vm has no branch here, so setting it through setVariable returns false; use setVm.
        if (variableId == BR_PRODUCT_ITEM) {
            setProductItem((Product) variable);
        } else if (variableId == BR_ROOM_ITEM) {
            setRoomItem((String) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void invalidateAll() {
        // dirty is read and written only under this lock, which hasPendingBindings and
        // executeBindings share.
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared before the views are written, so a setter called during the write schedules
            // another bind.
            dirty = false;
        }
        // A null product blanks the alias.
        productAlias.setText(mProductItem != null ? mProductItem.alias : null);
        roomName.setText(mRoomItem);
    }
}
