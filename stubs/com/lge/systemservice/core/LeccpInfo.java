/*
 * Stand-in for the phone maker's LECCP data types (com.lge.systemservice.core, part of the maker's
 * firmware, not served by any registry): a discovered peer card and an action request to one.
 */
package com.lge.systemservice.core;

public class LeccpInfo {

    public static class Card {
        public String id;
        public String name;
        public String serviceId;
        public int serviceType;
        public int connectionState;
    }

    public static class ActionRequest {
        public int actionType;

        public static class ConnectRequest {
            private int connectActionType;

            public void setConnectActionType(int type) {
                connectActionType = type;
            }

            public ActionRequest getActionRequest() {
                ActionRequest request = new ActionRequest();
                request.actionType = connectActionType;
                return request;
            }
        }
    }
}
