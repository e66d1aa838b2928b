package com.misalor.nuts.ui.settings.productmanage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.databinding.ProductManageListItemBinding;
import com.misalor.nuts.ui.base.BaseFragment;
import com.misalor.nuts.utils.FragmentIntentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The products of a home (argument "HOME_ID"), each with its room's name; a tap opens the product's
 * page.
 */
public class ProductManageFragment extends BaseFragment implements OnItemClickListener {
    /**
     * The intent carries these strings as they are, not this class's package. A reader must use
     * the same text.
     */
    static final String EXTRA_PRODUCT_ID = "com.misalor.nuts.ui.productmanage.EXTRA_PRODUCT_ID";
    static final String EXTRA_DEVICE_TYPE = "com.misalor.nuts.ui.productmanage.EXTRA_DEVICE_TYPE";

    private ProductManageViewModel viewModel;
    /**
     * One adapter lives as long as the fragment. Its lists are refilled by the observers each time
     * the view is made.
     */
    private final ProductAdapter adapter = new ProductAdapter();

    @Override
    public int getActionBarTitle() {
        return R.string.CP_UX30_MANAGE_PRODUCT;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.product_manage_fragment, container, false);
        RecyclerView list = view.findViewById(R.id.product_manage_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        // Without HOME_ID nothing is observed, the list stays empty and viewModel stays null.
        String homeId = getArguments() == null ? null : getArguments().getString("HOME_ID");
        if (homeId != null) {
            // This is a plain object, not an androidx ViewModel, so it is made again and the data
            // is read again with every new view.
            viewModel = new ProductManageViewModel(requireContext());
            // Rooms and products arrive separately and in either order. Rows show the unassigned
            // name until the rooms come, then bind again.
            viewModel.getRoomViewModelData(homeId).observe(getViewLifecycleOwner(), adapter::setRooms);
            viewModel.getProductViewModelDataByHomeId(homeId).observe(getViewLifecycleOwner(), adapter::setProducts);
        }
        return view;
    }

    /** Opens the product's page in the dashboard host. */
    @Override
    public void callback(Product product) {
        Intent intent = FragmentIntentUtils.getDashboardSolnoliaWebFragmentIntent(requireContext());
        intent.putExtra(EXTRA_PRODUCT_ID, product.productId);
        intent.putExtra(EXTRA_DEVICE_TYPE, product.type);
        startActivity(intent);
    }

    private class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.Holder> {
        private final List<Product> products = new ArrayList<>();
        private final List<RoomInfo> rooms = new ArrayList<>();

        class Holder extends RecyclerView.ViewHolder {
            final ProductManageListItemBinding binding;

            Holder(ProductManageListItemBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
                // This list only opens products, so the row's check box is hidden.
                binding.checkBox2.setVisibility(View.GONE);
                // The product is read from the binding at click time, so a recycled row reports
                // the product it shows now.
                binding.eachItem.setOnClickListener(v -> callback(binding.getProductItem()));
            }
        }

        /**
         * The given list is copied, not kept, and every row is drawn again.
         */
        void setProducts(List<Product> list) {
            products.clear();
            products.addAll(list);
            notifyDataSetChanged();
        }

        void setRooms(List<RoomInfo> list) {
            rooms.clear();
            rooms.addAll(list);
            notifyDataSetChanged();
        }

        private String roomName(Product product) {
            // A null or empty room id, or one not among this home's rooms, shows the unassigned
            // name.
            if (!TextUtils.isEmpty(product.roomId)) {
                for (RoomInfo room : rooms) {
                    if (product.roomId.equals(room.roomId)) {
                        return room.roomName;
                    }
                }
            }
            return getString(R.string.CP_UX30_APP_UNASSIGNED);
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ProductManageListItemBinding binding = ProductManageListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            binding.setVm(viewModel);
            return new Holder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Product product = products.get(position);
            holder.binding.setProductItem(product);
            holder.binding.setRoomItem(roomName(product));
            // Binds at once, so a recycled row does not show its old product for a frame.
            holder.binding.executePendingBindings();
        }

        @Override
        public int getItemCount() {
            return products.size();
        }
    }
}
