package com.lge.lms.things.ui.activity.nfctag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lge.lms.R;
import com.lge.lms.things.model.ThingsFeature.TagValue;
import com.lge.lms.util.BroadcastMessanger;

import java.util.ArrayList;

/**
 * Asks which action a tap of the TV's NFC tag starts: the choices are the "tagValueList" extra,
 * the "tagValue" extra is checked. The choice goes to NfcTagManager under KEY with the device id,
 * the tag value and whether to ask again ("showNfcPopup").
 */
public class NfcTagActionActivity extends Activity {
    public static final String KEY = "NfcTagActionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String deviceId = getIntent().getStringExtra("deviceId");
        int[] tagValues = getIntent().getIntArrayExtra("tagValueList");
        ArrayList<NfcTagActionItem> items = new ArrayList<>();
        // A missing list gives an empty dialog. OK then sends nothing (see the check in the OK
        // handler).
        if (tagValues != null) {
            for (int value : tagValues) {
                items.add(new NfcTagActionItem(value, getTagName(this, value), R.drawable.ic_nfc_tag_action));
            }
        }
        final NfcTagActionAdapter adapter = new NfcTagActionAdapter(items);
        adapter.setCheckedTagValue(getIntent().getIntExtra("tagValue", TagValue.NOT_DEFINED.getValue()));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        // A tap only moves the check mark. The choice is sent when OK is pressed.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            adapter.setCheckedPosition(position);
            adapter.notifyDataSetChanged();
        });
        final CheckBox askAgain = new CheckBox(this);
        askAgain.setText(R.string.sp_tv_content_share_allow_do_not_ask_NORMAL);
        content.addView(listView);
        content.addView(askAgain);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sp_tv_nfc_tag_NORMAL)
                .setView(content)
                .setPositiveButton(R.string.sp_com_register_ok_NORMAL, (d, which) -> {
                    // With no choices there is nothing to send, but the dialog still closes.
                    if (adapter.getCount() == 0) return;
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceId", deviceId);
                    bundle.putInt("tagValue", adapter.getCheckedItem().getTagValue());
                    // A ticked box means "do not ask again", so showNfcPopup goes out as false.
                    bundle.putBoolean("showNfcPopup", !askAgain.isChecked());
                    // what and both ints are 0. The receiver tells these messages apart by KEY and
                    // reads everything from the bundle.
                    BroadcastMessanger.getInstance().sendMessage(KEY, 0, 0, 0, bundle);
                })
                .setNegativeButton(R.string.sp_com_register_cancel_NORMAL, null)
                .create();
        // OK, cancel, back and outside taps all dismiss the dialog, so every way out ends this
        // dialog-only activity.
        dialog.setOnDismissListener((DialogInterface d) -> finish());
        dialog.show();
    }

    /** The name of a tag action (a TagValue value). */
    static String getTagName(Activity activity, int tagValue) {
        switch (TagValue.getInstance(tagValue)) {
            case CLEAR_DATA: return activity.getString(R.string.tag_action_clear_data);
            case MIRACAST: return activity.getString(R.string.tag_action_miracast);
            case PLAY_IMG_VIDEO: return activity.getString(R.string.tag_action_play_img_video);
            case PLAY_MUSIC: return activity.getString(R.string.tag_action_play_music);
            case SOUND_SHARE: return activity.getString(R.string.tag_action_sound_share);
            case MIRACAST_SINK: return activity.getString(R.string.tag_action_miracast_sink);
            default: return TagValue.getInstance(tagValue).name();
        }
    }
}
