package com.philips.lighting.hue.sdk.connection.impl;

import com.philips.lighting.hue.sdk.notification.impl.PHNotificationManagerImpl;
import com.philips.lighting.hue.sdk.util.PHHueCountTimer;

/**
 * Fetches resources from the REST API of a local bridge.
 */
public class PHBridgeInternal {
        private PHHueCountTimer countTimer = null;

        public PHBridgeInternal() {
        }

        /**
         * Each fetch builds a fresh connection through this method, so no connection state is
         * shared between requests.
         */
        public PHHueHttpConnection newHttpConnection(){
            return new PHHueHttpConnection();
        }

        public String getConfig(String username, String ipAddress) {

            if (username == null || ipAddress == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder("http://");
            sb.append(ipAddress); //$NON-NLS-1$
            sb.append("/api"); //$NON-NLS-1$
            sb.append("/"); //$NON-NLS-1$
            sb.append(username); //$NON-NLS-1$
            sb.append("/config"); //$NON-NLS-1$

            return fetch(sb.toString());
        }

        /**
         * Same rules as getConfig, for the groups resource.
         */
        public String getGroups(String username, String ipAddress) {

            if (username == null || ipAddress == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder("http://");
            sb.append(ipAddress); //$NON-NLS-1$
            sb.append("/api"); //$NON-NLS-1$
            sb.append("/"); //$NON-NLS-1$
            sb.append(username); //$NON-NLS-1$
            sb.append("/groups"); //$NON-NLS-1$

            return fetch(sb.toString());
        }

        /**
         * Same rules as getConfig, for the lights resource.
         */
        public String getLights(String username, String ipAddress) {

            if (username == null || ipAddress == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder("http://");
            sb.append(ipAddress); //$NON-NLS-1$
            sb.append("/api"); //$NON-NLS-1$
            sb.append("/"); //$NON-NLS-1$
            sb.append(username); //$NON-NLS-1$
            sb.append("/lights"); //$NON-NLS-1$

            return fetch(sb.toString());
        }

        /**
         * Same rules as getConfig, for the rules resource.
         */
        public String getRules(String username, String ipAddress) {

            if (username == null || ipAddress == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder("http://");
            sb.append(ipAddress); //$NON-NLS-1$
            sb.append("/api"); //$NON-NLS-1$
            sb.append("/"); //$NON-NLS-1$
            sb.append(username); //$NON-NLS-1$
            sb.append("/rules"); //$NON-NLS-1$

            return fetch(sb.toString());
        }

        /**
         * Same rules as getConfig, for the scenes resource.
         */
        public String getScenes(String username, String ipAddress) {

            if (username == null || ipAddress == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder("http://");
            sb.append(ipAddress); //$NON-NLS-1$
            sb.append("/api"); //$NON-NLS-1$
            sb.append("/"); //$NON-NLS-1$
            sb.append(username); //$NON-NLS-1$
            sb.append("/scenes"); //$NON-NLS-1$

            return fetch(sb.toString());
        }

        /**
         * Same rules as getConfig, for the schedules resource.
         */
        public String getSchedules(String username, String ipAddress) {

            if (username == null || ipAddress == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder("http://");
            sb.append(ipAddress); //$NON-NLS-1$
            sb.append("/api"); //$NON-NLS-1$
            sb.append("/"); //$NON-NLS-1$
            sb.append(username); //$NON-NLS-1$
            sb.append("/schedules"); //$NON-NLS-1$

            return fetch(sb.toString());
        }

        /**
         * Same rules as getConfig, for the sensors resource.
         */
        public String getSensors(String username, String ipAddress) {

            if (username == null || ipAddress == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder("http://");
            sb.append(ipAddress); //$NON-NLS-1$
            sb.append("/api"); //$NON-NLS-1$
            sb.append("/"); //$NON-NLS-1$
            sb.append(username); //$NON-NLS-1$
            sb.append("/sensors"); //$NON-NLS-1$

            return fetch(sb.toString());
        }

        public String getApi(String username, String ipAddress) {

            if (ipAddress == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder("http://");
            sb.append(ipAddress); //$NON-NLS-1$
            sb.append("/api"); //$NON-NLS-1$
            sb.append("/"); //$NON-NLS-1$
            sb.append(username); //$NON-NLS-1$

            return fetch(sb.toString());
        }

        /**
         * Performs a GET on the given address; failures are reported to the notification manager.
         *
         * @param fullAddress
         *             The URL to fetch
         * @return The response body, or null on failure
         */
        private String fetch(final String fullAddress) {

            // An empty address never reaches the connection, and no notification is sent for it.
            if (fullAddress == null || fullAddress.isEmpty()) {
                return null;
            }

            String jsonString = null;

            try {
                PHHueHttpConnection httpConnection = newHttpConnection();
                // getData returns null itself on an HTTP error or read failure, so those cases
                // produce no notification here.
                jsonString = httpConnection.getData(fullAddress);
            } catch (Exception e) {

                // Only exceptions escaping the connection are reported, with code 42 and the
                // exception message, which may be null.
                PHNotificationManagerImpl notificationMngr = PHNotificationManagerImpl.c();
                if (notificationMngr != null) {
                    notificationMngr.a(42, e.getMessage()); //$NON-NLS-1$
                }
            }

            return jsonString;
        }
    }
