package com.philips.lighting.hue.sdk.connection.impl;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.philips.lighting.hue.sdk.utilities.impl.PHLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Internal class which handles connection with the bridge
 * 
 */
public class PHHueHttpConnection {
    private HttpURLConnection connection;
    /**
     * Default connect and read timeout of 8000 ms, used for both phases separately.
     */
    private int timeout = 8000;

    /**
     * Opens a connection to the bridge
     * 
     * @param urlString
     *             The URL to connect to
     * @param requestMethod
     *             HttpUrlconnection Request method. eg. GET
     * @throws MalformedURLException
     *             If Url was not valid
     * @throws IOException
     *             If the connection could not be opened
     */
    public void openConnection2(String urlString, String requestMethod) throws MalformedURLException, IOException {

        PHLog.a("PHHueHttpConnection", "openConnection with URL:" + urlString);
        // The connection is wrapped for Firebase performance monitoring before the method and
        // timeouts are set.
        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument((new URL(urlString).openConnection()));

        connection.setRequestMethod(requestMethod);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
    }

    /*
     * Sets the connect and read timeout in milliseconds.
     */
    public void setTimeout(int timeout){
        // Takes effect only for connections opened after this call.
        this.timeout = timeout;
    }

    /**
     * Opens a connection and performs a HTTP GET operation on it.
     * 
     * @param urlString
     *             The URL to retrieve data from
     * @return The data from the bridge, or null on failure
     */
    public String getData(String urlString) {

        String response = null;
        BufferedReader reader = null;
        
        try {

            openConnection2(urlString, "GET");
            
            if ( connection == null ) {
            	return null;
            }

            connection.connect();
            
            Object content = null;
            
            // Any status other than 200 leaves content null, so the caller gets null with no body
            // read.
            if ( connection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
            	content = connection.getContent();
            }
            
            if ( content == null ) {
            	return null;
            }

            // The body is decoded as UTF-8 regardless of any charset the response declares.
            reader = new BufferedReader(new InputStreamReader((InputStream) content, "UTF8"));

            StringBuffer bridgeResponse = new StringBuffer("");
            String line;
            String lineSep = System.getProperty("line.separator");

            // Every line, the last one included, gets the platform line separator appended.
            while ((line = reader.readLine()) != null) {
                bridgeResponse.append(line);
                bridgeResponse.append(lineSep);
            }

            reader.close();

            response = bridgeResponse.toString();

        } catch (Exception e) {
            if (PHLog.a()) {
                PHLog.b("PHHueHttpConnection", "GetData Exception: " + e);
            }
        } finally {
            // Disconnect happens only when a reader was created, so early returns and failures
            // before reading leave the connection open.
            if (reader != null) {
                try {
                    reader.close();
                    connection.disconnect();
                } catch (IOException e) {
                    if (PHLog.a()) {
                        PHLog.b("PHHueHttpConnection", "GetData IOException: " + e);
                    }
                }
            }
        }
        
        // The full response body, or null, is logged on every call.
        PHLog.a("PHHueHttpConnection", "Bridge Response : " + response);
        return response;
    }
}
//End of class
