package com.misalor.nuts.thingstv.smarttv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.plugin.PluginInterfaceManager;
import com.misalor.nuts.ui.tv.TVCard;
import com.misalor.nuts.ui.tv.TVRemoteActivity;

/**
 * The TV part's answer to the dashboard's TV cards: when a card shows (TVCard.ACTION_TVCARD_ADDED),
 * asks to set its TV up again (ACTION_TV_DEVICE_INITIALIZE) or the dashboard resumes, it sends the
 * card the TV's state as TVCard.ACTION_TVCARD_UPDATE: the card face (tv_card_remoteview_3x with the
 * TV's name, state and power button), connection and power state, and the remote as the screen a
 * tap opens.
 */
public class TVCardProvider extends BroadcastReceiver {
    static final String EXTRA_TARGET_ACTIVITY = "com.misalor.nuts.extra.EXTRA_TARGET_ACTIVITY";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SmartTvServiceDelegate delegate = SmartTvServiceDelegate.getInstance(context.getApplicationContext());
        if (TVCard.ACTION_TVCARD_ADDED.equals(action)) {
            sendCard(context, delegate, intent.getStringExtra("productId"));
        } else if (TVCard.ACTION_TV_DEVICE_INITIALIZE.equals(action)) {
            delegate.reconnectService(delegate.getAccountLanguage(), delegate.getAccountCountry());
            sendCard(context, delegate, intent.getStringExtra("productId"));
        } else if (PluginInterfaceManager.ACTION_DASHBOARD_LIFECYCLE.equals(action)
                && intent.getIntExtra(PluginInterfaceManager.EXTRA_STATE, -1) == 1) {
            for (Device device : delegate.getRegisteredDevices()) {
                sendCard(context, delegate, device.getDeviceId());
            }
        }
    }

    static void sendCard(Context context, SmartTvServiceDelegate delegate, String productId) {
        Device device = delegate.getDevice(productId);
        boolean connected = device != null && device.getConnectionState() == DeviceInfo.Device.CONNECTION_STATE_CONNECTED;
        boolean powerOn = false;
        if (connected) {
            for (DeviceFeature.Feature<?> feature : device.getFeatures()) {
                if (feature.getThingsFeature() instanceof ThingsFeature.Power) {
                    powerOn = ((ThingsFeature.Power) feature.getThingsFeature()).getValue().getValue() == 1;
                }
            }
        }

        RemoteViews card = new RemoteViews(context.getPackageName(), R.layout.tv_card_remoteview_3x);
        card.setTextViewText(R.id.tv_nickname, device != null ? device.getNickNameOrName() : "");
        card.setTextViewText(R.id.tv_input_status, context.getString(!connected ? R.string.tv_disconnected
                : powerOn ? R.string.tv_power_status_on : R.string.tv_power_status_off));
        card.setImageViewResource(R.id.power_button, powerOn ? R.drawable.btn_power_on : R.drawable.btn_power_off);
        card.setContentDescription(R.id.power_button, context.getString(powerOn
                ? R.string.tv_power_button_status_off : R.string.tv_power_button_status_on));

        Intent update = new Intent(TVCard.ACTION_TVCARD_UPDATE);
        update.setPackage(context.getPackageName());
        update.putExtra("productId", productId);
        update.putExtra(EXTRA_TARGET_ACTIVITY, TVRemoteActivity.class.getName());
        update.putExtra("tvCardView2x", card);
        update.putExtra("tvCardView3x", card);
        update.putExtra("connectionStatus", connected ? 1 : 0);
        update.putExtra("powerStatus", powerOn);
        update.putExtra("powerOnOffStatus", powerOn);
        update.putExtra("tvRegistrationStatus", false);
        update.putExtra("IsConnecting", delegate.getClientStatus() == ApiClientHandler.CLIENT_CONNECTING);
        context.sendBroadcast(update);
    }
}
