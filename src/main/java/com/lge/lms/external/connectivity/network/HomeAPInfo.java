package com.lge.lms.external.connectivity.network;

import android.net.wifi.WifiConfiguration;

import java.util.BitSet;

/**
 * Wi-Fi access point settings with a line-based text form: "Key:value" lines joined by newlines.
 * Each BitSet is written as a string of '0'/'1' characters, index 0 first.
 */
public class HomeAPInfo {
    public String SSID = null;
    public String pwEncrypted = null;
    public String password = null;
    public BitSet allowedKeyManagement = new BitSet();
    public BitSet allowedProtocols = new BitSet();
    public BitSet allowedAuthAlgorithms = new BitSet();
    public BitSet allowedPairwiseCiphers = new BitSet();
    public BitSet allowedGroupCiphers = new BitSet();

    /**
     * Lines that do not split into exactly two parts on ':' are ignored, so an SSID or password
     * containing ':' is dropped rather than truncated. Unknown keys are also ignored.
     */
    public void parseFromString(String string) {
        if (string != null) {
            String strArray[] = string.split("\n");
            for (String str : strArray) {
                String subStrArray[] = str.split(":");
                if (subStrArray.length == 2) {
                    switch (subStrArray[0]) {
                    case "SSID":
                        SSID = subStrArray[1];
                        break;
                    case "Password":
                        // The text form carries only the encrypted password; the plain password
                        // field is neither read nor written by this parser or by toString.
                        pwEncrypted = subStrArray[1];
                        break;
                    case "KeyMgmt":
                        for (int i = 0; i < subStrArray[1].length(); i++) {
                            // Bits are set for the string's length only; bits already set beyond
                            // it keep their old value. For example, "101" sets bits 0 and 2 and
                            // clears bit 1.
                            allowedKeyManagement.set(i, (subStrArray[1].charAt(i) == '1') ? true : false);
                        }
                        break;
                    case "Protocols":
                        for (int i = 0; i < subStrArray[1].length(); i++) {
                            allowedProtocols.set(i, (subStrArray[1].charAt(i) == '1') ? true : false);
                        }
                        break;
                    case "AuthAlgorithms":
                        for (int i = 0; i < subStrArray[1].length(); i++) {
                            allowedAuthAlgorithms.set(i, (subStrArray[1].charAt(i) == '1') ? true : false);
                        }
                        break;
                    case "PairwiseCiphers":
                        for (int i = 0; i < subStrArray[1].length(); i++) {
                            allowedPairwiseCiphers.set(i, (subStrArray[1].charAt(i) == '1') ? true : false);
                        }
                        break;
                    case "GroupCiphers":
                        for (int i = 0; i < subStrArray[1].length(); i++) {
                            allowedGroupCiphers.set(i, (subStrArray[1].charAt(i) == '1') ? true : false);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * The BitSets are shared with the configuration, not copied, so later changes to either object
     * show in the other. The password fields are not touched.
     */
    public void setInfoFromWifiConfig(WifiConfiguration config) {
        if (config != null) {
            SSID = config.SSID;
            allowedKeyManagement = config.allowedKeyManagement;
            allowedProtocols = config.allowedProtocols;
            allowedAuthAlgorithms = config.allowedAuthAlgorithms;
            allowedPairwiseCiphers = config.allowedPairwiseCiphers;
            allowedGroupCiphers = config.allowedGroupCiphers;
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // A null SSID or pwEncrypted is written as the text "null", and parsing that output gives
        // back the string "null".
        buffer.append("SSID:");
        buffer.append(SSID);
        buffer.append('\n');
        buffer.append("Password:");
        buffer.append(pwEncrypted);
        buffer.append('\n');
        buffer.append("KeyMgmt:");
        // size() is the BitSet's allocated capacity, not its logical length. A default BitSet
        // therefore prints 64 digits, mostly trailing zeros, which parse back as cleared bits.
        for (int i = 0; i < allowedKeyManagement.size(); i++) {
            if (allowedKeyManagement.get(i)) {
                buffer.append("1");
            } else {
                buffer.append("0");
            }
        }
        buffer.append('\n');
        buffer.append("Protocols:");
        for (int i = 0; i < allowedProtocols.size(); i++) {
            if (allowedProtocols.get(i)) {
                buffer.append("1");
            } else {
                buffer.append("0");
            }
        }
        buffer.append('\n');
        buffer.append("AuthAlgorithms:");
        for (int i = 0; i < allowedAuthAlgorithms.size(); i++) {
            if (allowedAuthAlgorithms.get(i)) {
                buffer.append("1");
            } else {
                buffer.append("0");
            }
        }
        buffer.append('\n');
        buffer.append("PairwiseCiphers:");
        for (int i = 0; i < allowedPairwiseCiphers.size(); i++) {
            if (allowedPairwiseCiphers.get(i)) {
                buffer.append("1");
            } else {
                buffer.append("0");
            }
        }
        buffer.append('\n');
        buffer.append("GroupCiphers:");
        for (int i = 0; i < allowedGroupCiphers.size(); i++) {
            if (allowedGroupCiphers.get(i)) {
                buffer.append("1");
            } else {
                buffer.append("0");
            }
        }
        // The last line has no trailing newline; parseFromString copes either way because it
        // splits on '\n'.
        return buffer.toString();
    }
}
