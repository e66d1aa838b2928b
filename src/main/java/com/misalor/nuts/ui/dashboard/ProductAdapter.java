package com.misalor.nuts.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.event.DashboardDraggingEvent;
import com.misalor.nuts.repository.RepositoryResultCallback;
import com.misalor.nuts.ui.dashboard.card.AddProductCard;
import com.misalor.nuts.utils.FeatureUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Dashboard grid adapter for product cards. The list always ends with one "add product" card,
 * which can't be dragged and can't be a drop target.
 */
public class ProductAdapter extends RecyclerView.Adapter<BindingHolder>
        implements ProductTouchHelperAdapter {

    private static final String SERVER_BACKENDMODE_ST ="ST";

    private final RecyclerView recyclerView;
    public Context mContext;
    private final LifecycleOwner lifecyleOwner;
    private ArrayList<DashboardView> products;
    private ArrayList<DashboardView> prevProducts;
    private DashboardView addProduct;
    public boolean isItemInserted = true;
    public boolean isDiffProductSize = false;
    public boolean isProductMoved = false;
    public boolean isNewOrderedSaved = false;
    private SolnoLiaDialog progressDialog;
    private boolean isDefaultRoom = false;
    private int prevPosition = -1;
    private int newPosition = -1;

    public ProductAdapter(Context context, RecyclerView recyclerView, boolean isDefaultRoom) {
        mContext = context;
        this.recyclerView = recyclerView;
        // The context has to be a LifecycleOwner, or this cast throws. Card view holders are
        // created against it.
        lifecyleOwner = (LifecycleOwner) context;
        products = new ArrayList<>();
        this.isDefaultRoom = isDefaultRoom;

        // This card is appended by setProducts after every source list, so it always sits at the
        // last position.
        addProduct = new DashboardView("ADD_PRODUCT");
        addProduct.type = DeviceType.PRODUCT_TYPE_ADD.getType();
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public int getItemViewType(int position) {
        return CardFactory.getViewType(getItem(position).id,
            CardFactory.getCardClassType(getItem(position).type));
    }

    @Override
    public void onItemLongPressDragEnabled() {
        setAddProductCardEnable(false);
    }

    @Override
    public void onItemLongPressDragFinished() {
        setAddProductCardEnable(true);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Timber.d("onItemMoved... ");

        setAddProductCardEnable(false);

        if (fromPosition < 0) {
            return false;
        }

        // Dropping onto the last slot would move a product past the add card. It is refused so the
        // add card stays last.
        if (toPosition == getItemCount() - 1) {
            // Do Nothing.
            return false;
        }

        // Adjacent swaps shift every card in between by one. For example, from 1 to 3 swaps (1,2)
        // then (2,3), so the dragged card ends at 3 and cards 2 and 3 each move up one.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(products, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(products, i, i - 1);
            }
        }

        // The card's slot before the drag (in the snapshot) and its slot now are kept, so a failed
        // server save can move it back in showNoResponseFromServerPopup.
        prevPosition = prevProducts.indexOf(products.get(toPosition));
        newPosition = toPosition;

        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemMoved(boolean cancelled) {
        setAddProductCardEnable(true);

        // A cancelled drag restores the snapshot taken in onItemTouchEnable. That snapshot has to
        // exist, or the copy throws.
        if (cancelled) {
            products = new ArrayList<>(prevProducts);
            isProductMoved = true;
            onDragStateChanged(false);
            setDraggingEvent(false);
            notifyDataSetChanged();
        } else {
            // If the list size changed while dragging, a diff against the snapshot is not used and
            // the whole list is rebound.
            if (prevProducts.size() != products.size()) {
                isProductMoved = true;
                onDragStateChanged(false);
                setDraggingEvent(false);
                notifyDataSetChanged();
            } else {
                DiffUtil.DiffResult diffResult =
                    DiffUtil.calculateDiff(new DashboardViewDiffUtil(prevProducts, products));
                isProductMoved = true;
                onDragStateChanged(false);
                setDraggingEvent(false);
                diffResult.dispatchUpdatesTo(new productAdapterListUpdateCallback(this));
            }
        }
    }

    @Override
    public boolean onItemTouchEnable(int position) {
        if (position >= getItemCount()) {
            return false;
        }

        DashboardView item = getItem(position);
        if (DeviceType.PRODUCT_TYPE_ADD.getType().equals(item.type)) {
            return false;
        }

        setDraggingEvent(true);
        prevPosition = position;
        // This snapshot is the baseline for cancel, for the diff after a drop, and for the order
        // update sent to the server.
        prevProducts = new ArrayList<>(products);
        return true;
    }

    public void saveListOrder() {
        showProgressDialog();

        // The order is computed on a background thread, and the callback runs on that same thread.
        updateProductOrder(result -> handleOrderUpdateResult(result));
    }

    public void setProducts(List<DashboardView> source) {
        Timber.d("setProducts: %s", source.size());

        List<DashboardView> newList = new ArrayList<>(source);
        newList.add(addProduct);
        // The first fill of an empty list is flagged as not an item insert.
        if (products.size() == 0) {
            isItemInserted = false;
        }

        // The diff is computed before products is cleared, because the old contents are its source
        // side.
        DiffUtil.DiffResult diffResult =
            DiffUtil.calculateDiff(new DashboardViewDiffUtil(products, newList));

        // The comparison is against source.size(), which does not count the add card.
        if (products.size() > 0 && products.size() != source.size()) {
            isDiffProductSize = true;
        }

        products.clear();
        products.addAll(newList);
        diffResult.dispatchUpdatesTo(new productAdapterListUpdateCallback(this));
    }

    @Override
    public void onBindViewHolder(@NonNull BindingHolder holder,
                                 int position) {
        holder.getCard().bindParentView(holder.getBinding(), getItem(position));
    }

    @NonNull
    @Override
    public BindingHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                            int viewType) {
        return CardFactory.newInstance(mContext, CardFactory.getCardTypeFromViewType(viewType))
                .createViewHolder(parent, lifecyleOwner);
    }

    private void computeProductsOrder(RepositoryResultCallback callback) {
        // Next SolnoLia with the default room orders by home, and the default room otherwise orders
        // by products. Any non-default room orders by room either way.
        callback.onResult(
                FeatureUtils.isNextSolnoLia(mContext) ? isDefaultRoom ?
                        ProductsOrderUpdateManager.getInstance(mContext, lifecyleOwner)
                                .updateProductsOrderByHome(products, prevProducts)
                        : ProductsOrderUpdateManager.getInstance(mContext, lifecyleOwner)
                                .updateProductsOrderByRoom(products, prevProducts)
                        : isDefaultRoom ?
                              ProductsOrderUpdateManager.getInstance(mContext, lifecyleOwner)
                                      .updateProductsOrder(products, prevProducts)
                              : ProductsOrderUpdateManager.getInstance(mContext, lifecyleOwner)
                                          .updateProductsOrderByRoom(products, prevProducts));
    }

    private void updateProductOrder(
            RepositoryResultCallback<Boolean> callback) {
        AsyncTask.execute(() -> computeProductsOrder(callback));
    }

    private DashboardView getItem(int position) {
        return products.get(position);
    }

    private void moveProductCardToPrevPosition(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(products, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(products, i, i - 1);
            }
        }

        // This is reported as a remove plus an insert instead of a move.
        notifyItemRemoved(from);
        notifyItemInserted(to);
    }

    private void onDragStateChanged(boolean dragging) {
        // Clearing the layout animation stops the grid from replaying its entry animation after a
        // drag. The dragging flag is not used.
        recyclerView.setLayoutAnimation(null);
    }

    private void setAddProductCardEnable(boolean enabled) {
        EventBus.getDefault().post(new CardDraggingEvent(enabled));

        // The add card is assumed to be the last holder, so the cast to AddProductCard relies on
        // that ordering. It is skipped when that holder is off screen.
        BindingHolder holder =
                (BindingHolder) recyclerView.findViewHolderForAdapterPosition(getItemCount() - 1);
        if (holder != null) {
            AddProductCard card = (AddProductCard) holder.getCard();
            card.setAddProductCardEnable(enabled);
        }
    }

    private void setDraggingEvent(boolean dragging) {
        EventBus.getDefault().post(new DashboardDraggingEvent(dragging));
    }

    private void handleOrderUpdateResult(Boolean result) {
        // This may run on a background thread, because it is called from the AsyncTask callback.
        dismissProgressDialog();

        if (result) {
            Timber.d("product order change success ");
        } else {
            ((Activity) mContext).runOnUiThread(
                    () -> showNoResponseFromServerPopup());
        }
    }

    private void showNoResponseFromServerPopup() {
        Toast.makeText(mContext,
                mContext.getResources().getString(R.string.CP_UX30_NOT_SAFE_TRY_AGAIN),
                Toast.LENGTH_SHORT).show();
        moveProductCardToPrevPosition(newPosition, prevPosition);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            Timber.d("dismissProgressDialog called");
            progressDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        Timber.d("showProgressDialog called");

        // If a dialog is already showing, a second one is not created.
        if (progressDialog != null && progressDialog.isShowing()) {
            // do nothing
        } else {
            SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(mContext);
            builder.setType("fullscreen_progress");
            progressDialog = builder.make();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
