package com.misalor.nuts.ui.settings.pushmanage;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.databinding.SettingPushCommonItemBinding;
import com.misalor.nuts.databinding.SettingPushListEmptyItemBinding;
import com.misalor.nuts.databinding.SettingPushListItemBinding;
import com.misalor.nuts.databinding.SettingPushServiceItemBinding;
import com.misalor.nuts.databinding.SettingPushTitleItemBinding;
import com.misalor.nuts.utils.AccessibilityUtils;
import com.misalor.nuts.utils.FirebaseUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for the push notification settings screen. The rows are title, product,
 * service, common and empty-product, and each row's type comes from its PushSettingItem.
 */
public class PushSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final String ITEM_TYPE_PCC_ID = "PCC";
    static final String ITEM_PUSH_ALL_CHECK = "ALL CHECK";
    /**
     * ON and OFF are static and are filled only in onCreateViewHolder. They are the words
     * announced to accessibility services after a toggle, so they stay null until the first view
     * holder is created.
     */
    private static String ON;
    private static String OFF;
    private List<PushSettingItem> itemList = new ArrayList<>();
    private OnItemClickListener listener;
    private int productCount;

    PushSettingAdapter() {}

    @Override
    public long getItemId(int position) {
        // The ID is the row's position, so a row's ID changes whenever the list is reordered.
        return position;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return itemList.get(position).getViewType();
    }

    public OnItemClickListener getListener() {
        return listener;
    }

    public PushSettingItem getItem(int pos) {
        // Returns null for a negative index or an index equal to the size. Any index greater than
        // the size still throws.
        if (pos < 0 || itemList.size() == pos) return null;

        return itemList.get(pos);
    }

    /**
     * The list counts as empty when it holds no product or service rows. A list made only of title
     * and common rows is reported as empty.
     */
    public boolean isEmptyList() {
        if (itemList == null) {
            return true;
        }

        boolean isEmpty = true;

        for (PushSettingItem item : itemList) {
            final int viewType = item.getViewType();
            if (PushSettingItem.ITEM_TYPE_PRODUCT == viewType ||
                    PushSettingItem.ITEM_TYPE_SERVICE == viewType) {
                isEmpty = false;
                break;
            }
        }

        return isEmpty;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final PushSettingItem item = itemList.get(position);

        if (holder instanceof TitleViewHolder) {
            SettingPushTitleItemBinding binding = ((TitleViewHolder) holder).binding;
            binding.setTitle(item.itemTitle);
        } else if (holder instanceof ProductViewHolder) {
            SettingPushListItemBinding binding = ((ProductViewHolder) holder).binding;
            binding.setItem(item);

            // A blank stateName means the item is usable. In that case the whole body toggles the
            // switch. Otherwise the body is not clickable, the title and switch areas take the
            // clicks, and the indicator image is shown.
            final boolean itemEnabled = TextUtils.isEmpty(item.stateName);
            binding.imageView.setVisibility(itemEnabled ? View.GONE : View.VISIBLE);
            binding.itemBody.setClickable(itemEnabled);
            binding.titleLayout.setClickable(!itemEnabled);
            binding.switchLayout.setClickable(!itemEnabled);

            TypedValue typedValue = new TypedValue();
            holder.itemView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            // The ripple background is given to the title area only when that area is clickable. A
            // resource ID of 0 clears the background.
            binding.titleLayout.setBackgroundResource(itemEnabled ? 0 : typedValue.resourceId);

            String contentDescription = getProductContentDescription(holder.itemView.getResources(), item.pushOn, item.productAlias);
            binding.itemBody.setContentDescription(contentDescription);
            binding.switchLayout.setContentDescription(contentDescription);
            binding.titleLayout.setContentDescription(getProductTitleContentDescription(holder.itemView.getResources(), item.productAlias));

            // Hide the switch for SolnoLia DR service products without a group code
            if (ServerType.SOLNOLIA_SERVER.getValue().equalsIgnoreCase(item.serverType)
                    && item.drServiceYn
                    && TextUtils.isEmpty(item.groupCode)) {
                binding.pushSelect.setVisibility(View.GONE);
                binding.verticalDivider.setVisibility(View.INVISIBLE);
            } else {
                binding.pushSelect.setVisibility(View.VISIBLE);
                // The divider between the title and the switch appears only alongside the
                // indicator image, that is, when stateName is set.
                binding.verticalDivider.setVisibility(itemEnabled ? View.GONE : View.VISIBLE);
            }
            // Views are recycled, so the switch state is reset on every bind, even when the switch
            // is hidden.
            binding.pushSelect.setChecked(item.pushOn);
        } else if (holder instanceof ServiceViewHolder) {
            SettingPushServiceItemBinding binding = ((ServiceViewHolder) holder).binding;
            binding.setTitle(item.itemTitle);
            binding.setSubTitle(item.itemSubTitle);
            binding.setIsSubTitleEnable(true);
            binding.pushSelect.setChecked(item.pushOn);

            if (TextUtils.isEmpty(item.stateName)) {
                binding.imageView.setVisibility(View.GONE);
                binding.verticalDivider.setVisibility(View.GONE);
                binding.itemBody.setOnClickListener(null);
            } else {
                binding.imageView.setVisibility(View.VISIBLE);
                binding.verticalDivider.setVisibility(View.VISIBLE);

                // The body listener is set only when stateName is present. A blank-state row
                // clears it, since a recycled holder would otherwise keep an earlier bind's
                // listener.
                binding.itemBody.setOnClickListener(v -> {
                    notifyBodyClick(item, v);
                });
            }

        } else if (holder instanceof CommonViewHolder) {
            SettingPushCommonItemBinding binding = ((CommonViewHolder) holder).binding;

            // A common row without a subtitle is the "receive / don't receive" master toggle. It
            // is disabled until at least one product is counted, so a productCount of 0 leaves it
            // unusable.
            if (TextUtils.isEmpty(item.itemSubTitle)) {
                binding.select.setEnabled(productCount > 0);
                String title = holder.itemView.getResources().getString(item.pushOn ? R.string.CP_UX30_APP_RECEIVE : R.string.CP_UX30_APP_NOT_RECEIVE);
                binding.setTitle(title);
                binding.setIsSubTitleEnable(false);
                binding.itemBody.setContentDescription(getProductContentDescription(holder.itemView.getResources(), item.pushOn, title));
                // must save in local device
                InjectorUtils.getPrivateSharedPreference(holder.itemView.getContext())
                        .edit()
                        .putBoolean("push_setting_local_value", item.pushOn)
                        .apply();
            } else {
                binding.select.setEnabled(true);
                binding.setTitle(item.itemTitle);
                binding.setSubTitle(item.itemSubTitle);
                binding.setIsSubTitleEnable(true);
            }
            binding.select.setChecked(item.pushOn);
        }
    }

    /**
     * Builds the spoken text in the form "alias, on/off, switch". If resources are null it returns
     * an empty string instead of the text.
     */
    private String getProductContentDescription(Resources resources, Boolean onOff, String productAlias) {
        if (null == resources) {
            return "";
        }

        return productAlias + ", " +
                resources.getString(onOff ? R.string.CP_UX30_ACCESS_SWITCH_ON : R.string.CP_UX30_ACCESS_SWITCH_OFF) + ", " +
                resources.getString(R.string.CP_UX30_ACCESS_SWITCH);
    }

    /**
     * Spoken text for the title area, in the form "alias, button".
     */
    private String getProductTitleContentDescription(Resources resources, String productAlias) {
        if (null == resources) {
            return "";
        }

        return productAlias + ", " +
                resources.getString(R.string.CP_UX30_ACCESS_BUTTON);
    }

    private void notifyBodyClick(PushSettingItem item, View view) {
        if (getListener() != null) {
            getListener().onBodyClick(item);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Sets the shared announcement strings on every creation, so they follow the latest
        // context's locale.
        ON = parent.getContext().getString(R.string.CP_ON_EN_W);
        OFF = parent.getContext().getString(R.string.CP_OFF_EN_W);

        switch (viewType) {
            case PushSettingItem.ITEM_TYPE_TITLE:
                SettingPushTitleItemBinding titleItemBinding = SettingPushTitleItemBinding.inflate(
                        LayoutInflater.from(parent.getContext()), parent, false);
                return new TitleViewHolder(titleItemBinding);
            case PushSettingItem.ITEM_TYPE_SERVICE:
                SettingPushServiceItemBinding serviceItemBinding = SettingPushServiceItemBinding.inflate(
                        LayoutInflater.from(parent.getContext()), parent, false);
                return new ServiceViewHolder(serviceItemBinding);
            case PushSettingItem.ITEM_TYPE_COMMON:
                SettingPushCommonItemBinding commonItemBinding = SettingPushCommonItemBinding.inflate(
                        LayoutInflater.from(parent.getContext()), parent, false);
                return new CommonViewHolder(commonItemBinding);
            case PushSettingItem.ITEM_TYPE_PRODUCT_EMPTY:
                SettingPushListEmptyItemBinding emptyItemBinding = SettingPushListEmptyItemBinding.inflate(
                        LayoutInflater.from(parent.getContext()), parent, false);
                return new EmptyProductViewHolder(emptyItemBinding);
            case PushSettingItem.ITEM_TYPE_PRODUCT:
            // Unknown view types fall back to the product layout instead of throwing.
            default:
                SettingPushListItemBinding productItemBinding = SettingPushListItemBinding.inflate(
                        LayoutInflater.from(parent.getContext()), parent, false);
                return new ProductViewHolder(productItemBinding);
        }
    }

    /**
     * Copies the caller's items into the adapter's own list, so later changes to the passed list
     * do not affect the adapter. The whole list is then redrawn.
     */
    public void setData(List<PushSettingItem> itemList) {
        if (this.itemList.size() > 0) this.itemList.clear();

        this.itemList.addAll(itemList);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Controls whether the master toggle row is enabled. Call notifyDataSetChanged or setData
     * afterwards, because this method alone does not rebind.
     */
    void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    /**
     * Replaces every row with a single empty-product placeholder.
     */
    public void showEmptyScreen() {
        itemList.clear();
        PushSettingItem item = new PushSettingItem(PushSettingItem.ITEM_TYPE_PRODUCT_EMPTY);
        itemList.add(item);
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onBodyClick(PushSettingItem item);

        void onSwitchClick(String serverType, boolean selected, String productId, String groupCode, String productType);
    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder {
        public SettingPushTitleItemBinding binding;

        TitleViewHolder(@NonNull SettingPushTitleItemBinding itemBinding) {
            super(itemBinding.getRoot());
            binding = itemBinding;
        }
    }

    private static class ProductViewHolder extends RecyclerView.ViewHolder {
        public SettingPushListItemBinding binding;

        ProductViewHolder(@NonNull SettingPushListItemBinding itemBinding) {
            super(itemBinding.getRoot());
            binding = itemBinding;
            // Hides the on/off text drawn on the switch, since on/off is given through the content
            // description instead.
            binding.pushSelect.setShowText(false);

            binding.itemBody.setOnClickListener(this::onItemBodyClick);
            binding.switchLayout.setOnClickListener(this::onSwitchLayoutClick);
            binding.titleLayout.setOnClickListener(this::onTitleLayoutClick);
        }

        private void onItemBodyClick(final View v) {
            // Every click handler reads the current binding position and bails out on NO_POSITION.
            // This stops a click that arrives during a layout change from using a stale index.
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION || getBindingAdapter() == null) return;

            PushSettingItem item = ((PushSettingAdapter) getBindingAdapter()).itemList.get(position);

            // The body toggles only usable items (blank stateName). For items with a state, the
            // switch area takes that role instead.
            if (TextUtils.isEmpty(item.stateName)) {
                switchClicked(position);
            }
        }

        private void onSwitchLayoutClick(View v) {
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION || getBindingAdapter() == null) return;

            PushSettingItem item = ((PushSettingAdapter) getBindingAdapter()).itemList.get(position);

            if (!TextUtils.isEmpty(item.stateName)) {
                switchClicked(position);
            }
        }

        private void onTitleLayoutClick(View v) {
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION || getBindingAdapter() == null) return;

            PushSettingItem item = ((PushSettingAdapter) getBindingAdapter()).itemList.get(position);

            if (((PushSettingAdapter) getBindingAdapter()).getListener() != null) {
                ((PushSettingAdapter) getBindingAdapter()).getListener().onBodyClick(item);
            }
        }

        private void switchClicked(int position) {
            if (getBindingAdapter() == null || binding.pushSelect.getVisibility() != View.VISIBLE) return;

            // The switch is toggled first and then read back, so item.pushOn always matches what
            // is drawn on screen.
            binding.pushSelect.toggle();
            PushSettingItem item = ((PushSettingAdapter) getBindingAdapter()).itemList.get(position);
            item.pushOn = binding.pushSelect.isChecked();

            if (((PushSettingAdapter) getBindingAdapter()).getListener() != null) {
                ((PushSettingAdapter) getBindingAdapter()).getListener().onSwitchClick(item.serverType, item.pushOn, item.productId, item.groupCode, item.productType);
            }
            // Logs the new state to analytics and announces it, after the listener has been
            // notified.
            FirebaseUtils.getInstance(binding.pushSelect.getContext()).sendEventUsedFeatureLogEvent(item.pushOn ?
                    "GCM-PushSetting-ProductNotifications-On" : "GCM-PushSetting-ProductNotifications-Off");

            AccessibilityUtils.sendAccessibilityEvent(binding.pushSelect.getContext(),
                    AccessibilityEvent.TYPE_ANNOUNCEMENT,
                    item.pushOn ? ON : OFF);
        }
    }

    private static class CommonViewHolder extends RecyclerView.ViewHolder {
        public SettingPushCommonItemBinding binding;

        CommonViewHolder(@NonNull SettingPushCommonItemBinding itemBinding) {
            super(itemBinding.getRoot());
            binding = itemBinding;

            binding.itemBody.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                if (getBindingAdapter() != null && binding.select.isEnabled()) {
                    binding.select.toggle();
                    PushSettingItem item = ((PushSettingAdapter) getBindingAdapter()).itemList.get(position);
                    item.pushOn = binding.select.isChecked();
                    ((PushSettingAdapter) getBindingAdapter()).getListener().onBodyClick(item);
                    AccessibilityUtils.sendAccessibilityEvent(binding.itemBody.getContext(),
                            AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            item.pushOn ? ON : OFF);
                }
            });
        }
    }

    private static class ServiceViewHolder extends RecyclerView.ViewHolder {
        public SettingPushServiceItemBinding binding;

        public ServiceViewHolder(@NonNull SettingPushServiceItemBinding itemBinding) {
            super(itemBinding.getRoot());
            binding = itemBinding;
            binding.pushSelect.setOnClickListener(v -> {
                onPushSelectClick(binding, v);
            });
        }

        /**
         * The switch has already flipped itself by the time onClick fires, so its checked state is
         * copied as it is, without calling toggle.
         */
        private void onPushSelectClick(SettingPushServiceItemBinding binding, View v) {
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;

            if (getBindingAdapter() != null) {
                PushSettingItem item = ((PushSettingAdapter) getBindingAdapter()).itemList.get(position);
                item.pushOn = binding.pushSelect.isChecked();
                ((PushSettingAdapter) getBindingAdapter()).getListener().onBodyClick(item);
            }
        }
    }

    private static class EmptyProductViewHolder extends RecyclerView.ViewHolder {
        public SettingPushListEmptyItemBinding binding;

        EmptyProductViewHolder(@NonNull SettingPushListEmptyItemBinding itemBinding) {
            super(itemBinding.getRoot());
            binding = itemBinding;
        }
    }
}
