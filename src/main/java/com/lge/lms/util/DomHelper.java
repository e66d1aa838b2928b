package com.lge.lms.util;

import com.lge.common.CLog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DomHelper {

    public static final String TAG = DomHelper.class.getSimpleName();

    /**
     * Returns the text of the first descendant with this tag. Returns null for null arguments or
     * when the lookup throws, for example when there is no matching element.
     */
    public static String getText(Element body, String tag) {
        if (body == null || tag == null) {
            return null;
        }

        try {
            NodeList nodeList = body.getElementsByTagName(tag);
            if (nodeList != null) {
                return nodeList.item(0).getTextContent();
            }
        }
        catch (Exception ex) {
            CLog.exception(TAG, ex);
        }
        CLog.e(TAG, tag + "not found");
        return null;
    }
}
