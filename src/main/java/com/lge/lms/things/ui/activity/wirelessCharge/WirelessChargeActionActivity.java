package com.lge.lms.things.ui.activity.wirelessCharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lge.lms.R;
import com.lge.lms.things.model.ThingsFeature.TagValue;
import com.lge.lms.util.BroadcastMessanger;

import java.util.ArrayList;

/**
 * Asks what the TV starts when the phone lies on its wireless charger: the choices are the
 * "tagValueList" extra. The choice goes to WirelessChargeManager under KEY with the device id, the
 * chosen tag value and the list.
 */
public class WirelessChargeActionActivity extends Activity {
    public static final String KEY = "WirelessChargeActionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String deviceId = getIntent().getStringExtra("deviceId");
        // The array is kept final because it goes back unchanged with the choice.
        final int[] tagValues = getIntent().getIntArrayExtra("tagValueList");
        final ArrayList<WirelessChargeActionItem> items = new ArrayList<>();
        // A missing list gives a dialog with no choices, and only cancel is left.
        if (tagValues != null) {
            for (int value : tagValues) items.add(new WirelessChargeActionItem(value, getTagName(value)));
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sp_tv_wireless_charge_tag_NORMAL)
                .setAdapter(new WirelessChargeActionAdapter(items), (d, which) -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceId", deviceId);
                    bundle.putInt("tagValue", items.get(which).getTagValue());
                    // The whole list goes back with the chosen value.
                    bundle.putIntArray("tagValueList", tagValues);
                    BroadcastMessanger.getInstance().sendMessage(KEY, 0, 0, 0, bundle);
                })
                .setNegativeButton(R.string.sp_com_register_cancel_NORMAL, null)
                .create();
        // Any way the dialog closes ends this activity.
        dialog.setOnDismissListener((DialogInterface d) -> finish());
        dialog.show();
    }

    /**
     * Values without a text here show their TagValue constant name.
     */
    private String getTagName(int tagValue) {
        switch (TagValue.getInstance(tagValue)) {
            case MIRACAST: return getString(R.string.sp_tv_wireless_charge_mirroring_NORMAL);
            case PLAY_IMG_VIDEO: return getString(R.string.sp_tv_wireless_charge_play_video_NORMAL);
            case PLAY_MUSIC: return getString(R.string.sp_tv_wireless_charge_play_music_NORMAL);
            default: return TagValue.getInstance(tagValue).name();
        }
    }
}
