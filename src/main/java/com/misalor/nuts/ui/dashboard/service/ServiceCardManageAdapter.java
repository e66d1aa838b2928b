package com.misalor.nuts.ui.dashboard.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.misalor.nuts.R;
import com.misalor.nuts.edit.helper.ItemTouchHelperAdapter;
import com.misalor.nuts.edit.helper.OnStartDragListener;
import com.misalor.nuts.servicecard.data.ServiceCardData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Row 0 is a header and rows 1 and up are cards. serviceList holds the header plus the cards,
 * while services holds only the cards, so a card's index in services is its row minus 1.
 */
public class ServiceCardManageAdapter extends RecyclerView.Adapter<ServiceCardManageAdapter.ServiceDefaultHolder> implements ItemTouchHelperAdapter {
    private static final String EMPTY_STRING = "";

    /**
     * Matches anything shaped like a tag, with quoted attribute values allowed to contain '>'. One
     * match is enough for text to be treated as HTML.
     */
    private static final String HTML_PATTERN = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>";

    private static Pattern pattern = Pattern.compile(HTML_PATTERN);
    private Context context;

    private List<ServiceCardData> serviceList = new ArrayList<>();
    private List<ServiceCardData> services = new ArrayList<>();

    //List usage
    private boolean serviceItemUse;

    private ServiceCardManageListener listener;

    private final OnStartDragListener dragStartListener;

    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_SERVICE_ITEM = 1;

    public ServiceCardManageAdapter(Context context, OnStartDragListener dragStartListener,
                                    List<ServiceCardData> serviceList, boolean usage,
                                    ServiceCardManageListener listener) {
        super();
        this.context = context;
        this.dragStartListener = dragStartListener;
        this.serviceItemUse = usage;
        this.listener = listener;

        this.serviceList.clear();
        // The header is added only to this adapter's list, so the caller's list is not changed
        // and services holds only the cards.
        this.serviceList.add(0, new ServiceCardData(0));
        this.serviceList.addAll(serviceList);
        this.services.addAll(serviceList);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_CATEGORY;
        } else {
            return TYPE_SERVICE_ITEM;
        }
    }

    @NonNull
    @Override
    public ServiceDefaultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_CATEGORY) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.service_card_manage_category, parent, false);
            return new ServiceDefaultHolder(v, serviceItemUse);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.service_card_manage_item, parent, false);
            return new ServiceItemHolder(v, serviceItemUse);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceDefaultHolder holder, int position) {

        final ServiceCardData data = serviceList.get(position);

        if (getItemViewType(position) == TYPE_CATEGORY) {

            String categoryTitle = serviceItemUse ? context.getString(R.string.CP_UX30_APP_VIEW) : context.getString(R.string.CP_UX30_APP_HIDE);
            // The header text is a format string filled with the card count, not the row count.
            holder.serviceItemTitle.setText(String.format(categoryTitle, getServiceItemCount()));

            // The no-hidden-cards notice shows only in the hidden list, and only when it is empty.
            boolean noHiddenCard = serviceItemUse ? false : getServiceItemCount() == 0;
            holder.serviceItemNoHidden.setVisibility(noHiddenCard ? View.VISIBLE : View.GONE);

        } else {

            ServiceItemHolder itemHolder = (ServiceItemHolder) holder;
            setTitle(itemHolder.serviceItemTitle, data.getTitle());
            setMessage(itemHolder.serviceItemMain, data.getId(), data.getMessage());
            setBG(itemHolder.serviceItemBackground, data.getBgImage(), data.getBgImageDrawable());
            setSmallImage(itemHolder.serviceItemImage, data.getSmallImageDrawable(), data.getSmallImage());

            if (serviceItemUse) {
                holder.serviceItemManageHandle.setVisibility(View.VISIBLE);
                // Pressing the handle starts a drag right away, without waiting for the long
                // press. Returning false lets other touch handling still run.
                holder.serviceItemManageHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                            dragStartListener.onStartDrag(holder);
                        }
                        return false;
                    }
                });

                //change handle button visibility when card count is 1
                if (getServiceItemCount() == 1) {
                    holder.serviceItemManageHandle.setVisibility(View.GONE);
                }
            } else {
                holder.serviceItemManageHandle.setVisibility(View.GONE);
            }

            //add/minus button click event
            holder.serviceItemManageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card's index in services is sent rather than the row, and the usage is
                    // flipped so the card moves to the other list.
                    listener.setServiceCardUsage(services.indexOf(data), !serviceItemUse);
                }
            });
        }
    }

    private void setTitle(TextView view, String title) {
        if (!TextUtils.isEmpty(title)) {
            if (hasHTMLTags(title)) {
                // The HTML is parsed and then reduced to a plain string, so tags are removed and
                // no styling is kept.
                view.setText(new SpannableString(Html.fromHtml(title)).toString());
            } else {
                view.setText(title);
            }
        } else {
            view.setText(EMPTY_STRING);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setMessage(TextView view, int id, String message) {
        // An empty or null message clears the view, so a recycled holder does not keep the
        // previous card's text.
        if (!TextUtils.isEmpty(message)) {
            if (hasHTMLTags(message)) {
                view.setText(new SpannableString(Html.fromHtml(message)).toString());
            } else {
                view.setText(message);
            }
        } else {
            view.setText(EMPTY_STRING);
        }
    }

    private void setSmallImage(ImageView view, Drawable drawable, String url) {
        if (drawable != null) {
            view.setVisibility(View.VISIBLE);
            view.setImageDrawable(drawable);
        } else if (!TextUtils.isEmpty(url)) {
            view.setVisibility(View.VISIBLE);
            Glide.with(view.getContext().getApplicationContext())
                    .load(Uri.parse(url))
                    .into(view);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setBG(ImageView view, String bgURL, Drawable drawable) {
        // A background URL takes priority over a drawable, and the built-in default image is used
        // when neither is given.
        if (!TextUtils.isEmpty(bgURL)) {
            int cornerSize = context.getResources()
                    .getDimensionPixelSize(R.dimen.service_card_manage_list_item_background_corner_round);
            Glide.with(context.getApplicationContext())
                    .load(Uri.parse(bgURL))
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(cornerSize)))
                    .into(view);
        } else if (drawable != null) {
            view.setImageDrawable(drawable);
        } else {
            view.setImageDrawable(context.getResources().getDrawable(R.drawable.home_service_card_nor));
        }
    }

    private void notifyDataSetChangeForAll() {
        // The listener runs before the adapter refreshes. The activity uses it to compare against
        // the snapshot and enable Save.
        listener.onServiceCardListChanged();
        notifyDataSetChanged();
    }

    private void notifyItemMovedForAll(int fromPos, int toPos) {
        listener.onServiceCardListChanged();
        notifyItemMoved(fromPos, toPos);
    }

    @Override
    public int getItemCount() {
        return serviceList.size();
    }

    public int getServiceItemCount() {
        return services.size();
    }

    public boolean getServiceUsage() {
        return serviceItemUse;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(serviceList, fromPosition, toPosition);
        // The same swap is applied to services, shifted by the header row. For example, rows 2 and
        // 3 swap items 1 and 2.
        Collections.swap(services, fromPosition - 1, toPosition - 1);
        notifyItemMovedForAll(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    public void setServiceList(List<ServiceCardData> serviceList) {
        this.services.clear();
        this.services.addAll(serviceList);

        this.serviceList.clear();
        this.serviceList.add(0, new ServiceCardData(0));
        this.serviceList.addAll(serviceList);

        notifyDataSetChangeForAll();
    }

    public List<ServiceCardData> getServices() {
        // Returns a copy, so callers cannot change the adapter's lists.
        return new ArrayList<>(services);
    }

    public void addServiceItem(ServiceCardData data) {
        if (serviceList != null) {
            // New cards go at the end, after the header.
            serviceList.add(data);
        }
        if (services != null) {
            services.add(data);
        }
        notifyDataSetChangeForAll();
    }

    public void removeServiceItem(ServiceCardData data) {
        if (serviceList != null) {
            // Removes the first equal item, so with duplicates only one copy goes.
            serviceList.remove(data);
        }
        if (services != null) {
            services.remove(data);
        }
        notifyDataSetChangeForAll();
    }

    /**
     * True if any part of the text looks like a tag, for example "a<b>c".
     */
    public static boolean hasHTMLTags(String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    public static class ServiceDefaultHolder extends RecyclerView.ViewHolder {

        ImageView serviceItemManage;
        TextView serviceItemTitle;
        FrameLayout serviceItemManageButton;
        FrameLayout serviceItemManageHandle;
        RelativeLayout serviceItemNoHidden;

        //usage
        boolean serviceItemUsage;

        public ServiceDefaultHolder(View v, boolean usage) {
            super(v);

            serviceItemManage = v.findViewById(R.id.service_item_manage);
            serviceItemTitle = v.findViewById(R.id.service_item_title);
            serviceItemManageButton = v.findViewById(R.id.service_item_manage_view);
            serviceItemManageHandle = v.findViewById(R.id.service_item_handle_view);
            serviceItemNoHidden = v.findViewById(R.id.service_category_no_hidden);

            serviceItemUsage = usage;
            // Shown rows get a subtract button and hidden rows get an add button.
            serviceItemManage.setBackgroundResource(serviceItemUsage ? R.drawable.btn_edit_subtract : R.drawable.btn_edit_add);
        }

        public boolean getHolderUsage() {
            return serviceItemUsage;
        }
    }

    public static class ServiceItemHolder extends ServiceDefaultHolder {

        ImageView serviceItemBackground;
        ImageView serviceItemImage;
        TextView serviceItemMain;
        TextView serviceItemText;
        FrameLayout serviceItemCard;

        public ServiceItemHolder(View v, boolean usage) {
            super(v, usage);

            serviceItemBackground = v.findViewById(R.id.service_item_background);
            serviceItemImage = v.findViewById(R.id.service_item_image);
            serviceItemMain = v.findViewById(R.id.service_item_main);
            serviceItemText = v.findViewById(R.id.service_item_text);
            serviceItemCard = v.findViewById(R.id.service_item_card);
        }
    }


}
