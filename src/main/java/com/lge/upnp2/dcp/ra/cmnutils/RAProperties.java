package com.lge.upnp2.dcp.ra.cmnutils;

public class RAProperties {

	/**
	 * Read by RADebugPrint to suppress info, debug and verbose logs.
	 */
	public static boolean log = true;
	
	/**
	 * Case-insensitive; only "1", "yes" and "true" count as true, and null gives false.
	 */
	public static boolean getBoolean(String value) {
		if (value != null) {
			value = value.toLowerCase();
			if (value.equals("1") 
					|| value.equals("yes") 
					|| value.equals("true")
					) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public static void loadProperties() {
		
	}
}
