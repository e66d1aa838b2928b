package com.misalor.nuts.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.databinding.ProductManageListItemBinding;
import com.misalor.nuts.repository.RoomInfoRepository;
import com.misalor.nuts.ui.dashboard.ProductsDiffUtil;
import com.misalor.nuts.ui.settings.productmanage.OnItemClickListener;
import com.misalor.nuts.ui.settings.productmanage.ProductManageViewModel;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists a home's products for the widget picker, each labelled with its room name; a tap reports
 * the product to the listener.
 */
public class SolnoLiaWidget1x1ConfigureAdapter extends RecyclerView.Adapter<SolnoLiaWidget1x1ConfigureAdapter.ViewHolder> {
    private Context context;
    private List<Product> productList;
    private List<RoomInfo> roomList;
    private ProductManageViewModel viewModel;
    private RoomInfoRepository roomInfoRepository;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ProductManageListItemBinding binding;
        private OnItemClickListener holderClickListener;
        ViewHolder(ProductManageListItemBinding dataBinding) {
            super(dataBinding.getRoot());
            this.binding = dataBinding;
            // The checkbox and enter button of the shared list item are hidden, since here a row
            // only has to be tapped.
            binding.checkBox2.setVisibility(View.GONE);
            binding.listenterbtn.setVisibility(View.GONE);
            setListener();
        }

        private void setListener() {
            binding.eachItem.setOnClickListener(this);
        }

        void bind(Product product, String roomName, OnItemClickListener clickListener) {
            // data binding variable ids
            binding.setVariable(59, product);
            binding.setProductItem(product);
            binding.setVariable(64, roomName);
            binding.setRoomItem(roomName);
            holderClickListener = clickListener;
        }

        @Override
        public void onClick(View view) {
            if(holderClickListener != null) {
                // Reports the product currently bound, so a recycled holder returns its latest
                // item.
                holderClickListener.callback(binding.getProductItem());
            }
        }
    }
    public SolnoLiaWidget1x1ConfigureAdapter(Context mContext, ProductManageViewModel model) {
        context = mContext;
        viewModel = model;
        productList = new ArrayList<>();
        roomList = new ArrayList<>();
        roomInfoRepository = InjectorUtils.getRoomInfoRepository(context);
    }

    @Override
    public int getItemCount() {
        return productList == null ? 0 : productList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from productId hashes, so two different ids with the same hash give the same
        // item id.
        return productList == null ? super.getItemId(position) : productList.get(position).productId.hashCode();
    }

    /**
     * 프로덕트 목록을 설정합니다.
     * Diffutil 을 이용합니다.
     * @param products 제품 목록
     */
    public void setData(List<Product> products) {
        // The diff is computed from the old list to the new one before productList is replaced;
        // after this line products must not be null.
        ProductsDiffUtil diffCallback = new ProductsDiffUtil(productList, products);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        diffResult.dispatchUpdatesTo(this);
        if(productList != null) {
            productList.clear();
        } else {
            productList = new ArrayList<>();
        }
        productList.addAll(products);
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    /**
     * Room changes do not notify the adapter, so names update only when rows are bound again.
     */
    public void setRoomData(List<RoomInfo> rooms) {
        if(roomList != null) {
            roomList.clear();
        } else {
            roomList = new ArrayList<>();
        }
        roomList.addAll(rooms);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Product item = productList.get(position);
        // Products with no room id, or whose room is not in roomList, show the unassigned label.
        String currentRoomName = context.getResources().getString(R.string.CP_UX30_APP_UNASSIGNED);

        if(item.roomId != null && !TextUtils.isEmpty(item.roomId)) {
            Iterator<RoomInfo> iterator = roomList.iterator();
            while(iterator.hasNext()) {
                RoomInfo info = iterator.next();
                if (item.roomId.equals(info.roomId)) {
                    currentRoomName = info.roomName;
                    break;
                }
            }
        }
        // Hidden again at bind time so a recycled row never shows the button.
        holder.binding.listenterbtn.setVisibility(View.GONE);
        holder.bind(item, currentRoomName, itemClickListener);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ProductManageListItemBinding binding = ProductManageListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        binding.setVm(viewModel);

        return new ViewHolder(binding);
    }
}
