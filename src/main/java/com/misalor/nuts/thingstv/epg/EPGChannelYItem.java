package com.misalor.nuts.thingstv.epg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.greasemonk.timetable.IGuideYItem;
import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.thingstv.smarttv.ThingsResultCallback;
import com.misalor.nuts.utils.PreferenceUtils;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One channel row on the y-axis of the programme guide; a click tunes the TV to that channel, and
 * the accessibility text says whether it is the current one.
 */
public class EPGChannelYItem extends AbstractItem<EPGChannelYItem, EPGChannelYItem.ViewHolder> implements IGuideYItem {
    private static final String TAG = "EPGChannelYItem";

    private ThingsFeature.ChannelValue channelValue;

    private Context context;
    private ThingsFeature.Channel channel;
    private String deviceId;
    private String currentChannelId;

    private SmartTvServiceDelegate smartTvServiceDelegate;
    private PreferenceUtils preferenceUtils;

    private RelativeLayout itemLayout;

    /**
     * Long press is hidden from accessibility services, so they offer only the click action.
     */
    private View.AccessibilityDelegate accessibilityDelegate = new View.AccessibilityDelegate() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(v, info);
            info.setLongClickable(false);
            // removeAction with AccessibilityAction exists only from API 21; older devices rely on
            // setLongClickable(false) alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
            }
        }
    };

    public EPGChannelYItem(ThingsFeature.ChannelValue channelValue, Context context, ThingsFeature.Channel channel, String deviceId) {
        this.channelValue = channelValue;
        this.context = context;
        this.channel = channel;
        this.deviceId = deviceId;
        this.smartTvServiceDelegate = SmartTvServiceDelegate.getInstance(this.context);
        preferenceUtils = new PreferenceUtils(context);
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);

        // The holder is not recycled, so logo and visibility changes made for one channel never
        // show up on another row.
        holder.setIsRecyclable(false);
        if(holder.chType != null){
            String chType =  channelValue.getChannelType();
            // A null or empty type means the TV sent no information; any non-empty type other than
            // HDTV, DTV or Radio is shown as ATV.
            if (chType != null && !chType.isEmpty()) {
                if (chType.equals("HDTV")) {
                    holder.chType.setText(R.string.tv_channel_type_uhdtv);
                } else if (chType.equals("DTV")) {
                    holder.chType.setText(R.string.tv_channel_type_dtv);
                } else if (chType.equals("Radio")) {
                    holder.chType.setText(R.string.tv_channel_type_radio);
                } else {
                    holder.chType.setText(R.string.tv_channel_type_atv);
                }
            }
            else {
                //No info from TV
                holder.chType.setText(context.getString(R.string.tv_no_info));
            }
        }

        String messageDescription = context.getString(R.string.sp_mtv_tvlist_tabch)+", "+channelValue.getDisplayNumber()+", ";
        String chNumberText = channelValue.getDisplayNumber();
        String chNameText = channelValue.getName();
        String chLogoUrl;

        holder.chNumber.setText(chNumberText);
        holder.chLogoText.setText(chNameText);

        if(channelValue.getLogo() != null){
            chLogoUrl  = channelValue.getLogo();
            Uri chLogoUri = Uri.parse(chLogoUrl);
            // Logos are read from preferences keyed by the logo URI, stored as Base64 text; an
            // empty value means nothing is cached and the name text stays visible.
            String encodedImageString = preferenceUtils.getData(chLogoUri.toString(), "");
            if(!"".equals(encodedImageString) ){
                byte[] encodeByte = Base64.decode(encodedImageString.getBytes(StandardCharsets.US_ASCII), Base64.DEFAULT);
                Bitmap decoded = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                holder.chLogo.setImageBitmap(decoded);
                // The name text is hidden only once a cached logo has been set.
                holder.chLogoText.setVisibility(View.GONE);
            }
        }
        else{
            Log.e(TAG, "channel "+ channelValue.getDisplayNumber() + " getLogo() is null!");
        }

        // The channel value is stored on the view so the click handler reads the channel actually
        // bound to this row.
        holder.mView.setTag(channelValue);
        holder.mView.setOnClickListener(view -> onItemClick(holder, view));

        messageDescription += chNameText + ", ";
        // Stored so setChanged can tell later whether the current channel has moved.
        currentChannelId = SmartTvServiceDelegate.getInstance(context).getCurrentChannelId(deviceId);
        if (channelValue.getId().equals(currentChannelId)) {
            messageDescription += context.getString(R.string.accessibility_epg_now);
        } else {
            messageDescription += context.getString(R.string.accessibility_watch_in_magic_link);
        }

        holder.mLayout.setContentDescription(messageDescription);
        itemLayout = holder.mLayout;
        holder.mLayout.setAccessibilityDelegate(accessibilityDelegate);
    }

    private void onItemClick(ViewHolder holder, View view) {
        if (channel != null) {
            List<ThingsFeature.ChannelValue> channelValueList = SmartTvServiceDelegate.getInstance(context).getChannelValueList(deviceId);
            // Stays 0 if the clicked id is not in the list, so the first channel is chosen; an
            // empty list makes get throw.
            int newChannelPosition = 0;
            String clickedChannelId = ((ThingsFeature.ChannelValue)holder.mView.getTag()).getId();

            for (int i = 0; i < channelValueList.size(); i++) {
                if (clickedChannelId.equals(channelValueList.get(i).getId())) {
                    newChannelPosition = i;
                    break;
                }
            }

            // The value is taken from the delegate's list, not the tag, so the control call uses
            // the delegate's own instance.
            channel.setValue(channelValueList.get(newChannelPosition));

            // The result of the control call is ignored.
            smartTvServiceDelegate.control(deviceId, channel, new ThingsResultCallback() {
                @Override
                public void onThingsResult(boolean result, int code) {
                }
            });
        }
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public String getName() {
        return channelValue.getName();
    }

    /**
     * Refreshes only the content description when the current channel changes, without rebinding
     * the row. Calls made before any bind leave currentChannelId null, so the description is not
     * updated then; a null newChannelId makes equals throw.
     */
    public void setChanged() {
        String messageDescription = context.getString(R.string.sp_mtv_tvlist_tabch)+", "+channelValue.getDisplayNumber()+", ";
        String chNameText = channelValue.getName();

        messageDescription += chNameText + ", ";

        String newChannelId = SmartTvServiceDelegate.getInstance(context).getCurrentChannelId(deviceId);
        if (!newChannelId.equals(currentChannelId) && itemLayout != null) {
            if (channelValue.getId().equals(newChannelId)) {
                messageDescription += context.getString(R.string.accessibility_epg_now);
            } else {
                messageDescription += context.getString(R.string.accessibility_watch_in_magic_link);
            }
            itemLayout.setContentDescription(messageDescription);
        }
        // Always recorded, even when no view is bound yet, so the next call compares against the
        // latest id.
        currentChannelId = newChannelId;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.listview_channel_item;
    }

    @Override
    public int getType() {
        // The item type is the guide y-item id, which the adapter uses to tell these rows apart
        // from other views.
        return R.id.timetable_guide_y_item;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected RelativeLayout mLayout;
        protected TextView chNumber;
        protected TextView chType;
        protected TextView chLogoText;
        protected ImageView chLogo;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mLayout = mView.findViewById(R.id.layoutChannel);
            chNumber = mView.findViewById(R.id.tvChannel);
            chType = mView.findViewById(R.id.tvChannelType);
            chLogoText = mView.findViewById(R.id.tvChannelLogo_text);
            chLogo = mView.findViewById(R.id.tvChannelLogo);
        }
    }
}
