package com.lge.conv.thingstv.utils;

import org.json.JSONArray;

/**
 * Plain holder of EULA fields; no methods, so every field is package-private and read or written
 * only from this package.
 */
public class EulaList {

    JSONArray eulaList;

    String _id;

    String title;
    String version;
    String fileName;
    String type;
    String fileLocation;
    String id;
    boolean accepted;
    boolean updated;


}
