package com.lge.lms.things.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.R;
import com.lge.lms.util.BroadcastMessanger;

import java.util.Arrays;

/**
 * Short-lived activity that parses an NDEF tag, broadcasts the addresses it finds under KEY, and
 * finishes at once.
 */
public class NfcActivity extends Activity {
    private static final String TAG = NfcActivity.class.getSimpleName();
    public static final String KEY = NfcActivity.TAG;
    private static final byte TYPE_WIFI = 0x01;
    private static final byte TYPE_BT = 0x02;
    private static final byte TYPE_P2P = 0x03;
    /**
     * Compared against the record type bytes, decoded with the platform default charset.
     */
    private static final String LMS_RECORD_TYPE = "com.lge.lms:tvnfc";

    private void handleNfcIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            CLog.w(TAG, "handleNfcIntent intent: " + intent);
            finish();
            return;
        }

        CLog.d(TAG, "handleNfcIntent intent: " + intent);

        try {
            if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                CLog.d(TAG, "handleNfcIntent ACTION_NDEF_DISCOVERED: " + intent);
                // If no entry of a type is found, it is still sent as "" (or -1 for the channel).
                String wifiAddress = "";
                String btAddress = "";
                String p2pAddress = "";
                int channel = -1;
                Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                for(Parcelable p : messages) {
                    NdefMessage m = (NdefMessage)p;
                    CLog.d(TAG, "handleNfcIntent : " + m);
                    NdefRecord[] records = m.getRecords();

                    if(records == null) {
                        continue;
                    }

                    for(NdefRecord record : records) {
                        String recordType = new String(record.getType());
                        CLog.d(TAG, "handleNfcIntent record type: " + record.getType());
                        if(LMS_RECORD_TYPE.equals(recordType)) {
                            byte[] datas = record.getPayload();
                            if(datas == null) {
                                continue;
                            }
                            // Payload: length-prefixed entries, each starting with an address type byte
                            int idx = 0;
                            // Each entry is one length byte, then that many bytes, the first being
                            // the type. For example, [7, 0x01, m1..m6] yields a Wi-Fi MAC. Java
                            // bytes are signed, so a length of 0 or above 127 is skipped, and the
                            // following byte is read as the next length.
                            while(datas.length > idx) {
                                int len = datas[idx++];
                                if(len > 0) {
                                    // If the entry runs past the payload end, copyOfRange pads it
                                    // with zero bytes.
                                    byte[] macData = Arrays.copyOfRange(datas, idx, idx+len);
                                    idx += len;

                                    // When the same type appears more than once, the last entry
                                    // wins.
                                    if(macData[0] == TYPE_WIFI) {
                                        wifiAddress = CUtil.getMacAddressFromByte(Arrays.copyOfRange(macData, 1, macData.length));
                                    } else if(macData[0] == TYPE_BT) {
                                        btAddress = CUtil.getMacAddressFromByte(Arrays.copyOfRange(macData, 1, macData.length));
                                    } else if(macData[0] == TYPE_P2P) {
                                        // Last byte of a P2P entry is the listen channel
                                        p2pAddress = CUtil.getMacAddressFromByte(Arrays.copyOfRange(macData, 1, macData.length-1));
                                        // Masked to the range 0..255. For example, [8, 0x03,
                                        // m1..m6, 6] gives channel 6.
                                        channel = macData[macData.length-1] & 0xff;
                                    }
                                }
                            }
                        }
                    }
                }
                CLog.d(TAG, "handleNfcIntent wifiAddress: " + wifiAddress +
                        " btAddress " + btAddress +
                        " p2pAddress " + p2pAddress +
                        " listenChannel " + channel);
                sendData(wifiAddress, btAddress, p2pAddress, channel);
            }
        } catch(Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void sendData(String wifiAddress, String btAddress, String p2pAddress, int channel) {
        Bundle bundle = new Bundle();
        bundle.putString("wifiAddress", wifiAddress);
        bundle.putString("btAddress", btAddress);
        bundle.putString("p2pAddress", p2pAddress);
        bundle.putInt("listenChannel", channel);
        // Receivers identify this message only by KEY; the what and arg values are all 0.
        BroadcastMessanger.getInstance().sendMessage(KEY, 0, 0, 0, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_with_activity);
        CLog.d(TAG, "onCreate");
        handleNfcIntent(getIntent());
        // Finishes right after parsing; the layout is never meant to stay visible.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CLog.d(TAG, "onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CLog.d(TAG, "onNewIntent intent: " + intent);
        // A tag delivered to an existing instance is not parsed, only closes it.
        finish();
    }
}
