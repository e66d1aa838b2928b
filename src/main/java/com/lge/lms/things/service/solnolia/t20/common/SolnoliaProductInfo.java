package com.lge.lms.things.service.solnolia.t20.common;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.things.model.ThingsModel.DeviceType;
import com.lge.lms.util.DomHelper;
import com.lge.lms.util.JsonHelper;

import org.w3c.dom.Element;

public class SolnoliaProductInfo {
	public static final String TAG = "SolnoliaProductInfo";
	
	public static final int SOFTAP_PORT_NORMAL = 5500;	
	public static final String SOFTAP_ADDRESS = "192.168.120.254";

	public static class DeviceInfo {
		public static class Result {
			public String protocolVer = null;
			public String agentVer = null;
			public String mac = null;
			public String uuid = null;
			public String encrypt_val = null;
			public String deviceType = null;
			public String modelName = null;
			public String softwareVer = null;
			public String eepromChecksum = null;
			public String countryCode = null;
			public String errorcodeDisplay = null;
			public String remainingTime = null;
			public String modemVer = null;
		}

		/**
		 * Returns a Result whose fields are all null when the text is not a JSON object or fails
		 * to parse. The exception is logged, not thrown, and null comes back only for null input.
		 */
		public static Result getDeviceInfo(String aJson) {
			if (aJson == null) {
				CLog.e(TAG, "getDeviceInfo null parameter");
				return null;
			}

			Result result = new Result();
			try {
				// A JSON value that is not an object fails the cast. The ClassCastException is
				// caught below like a parse error.
				JsonObject jObject = (JsonObject) new JsonParser().parse(aJson);
				if (jObject != null) {
					result.protocolVer = JsonHelper.getString(jObject, "protocolVer");
					result.agentVer = JsonHelper.getString(jObject, "agentVer");
					result.mac = JsonHelper.getString(jObject, "mac");
					result.uuid = JsonHelper.getString(jObject, "uuid");
					result.encrypt_val = JsonHelper.getString(jObject, "encrypt_val");
					result.deviceType = JsonHelper.getString(jObject, "deviceType");
					result.modelName = JsonHelper.getString(jObject, "modelName");
					result.softwareVer = JsonHelper.getString(jObject, "softwareVer");
					result.eepromChecksum = JsonHelper.getString(jObject, "eepromChecksum");
					result.countryCode = JsonHelper.getString(jObject, "countryCode");
					result.errorcodeDisplay = JsonHelper.getString(jObject, "errorcodeDisplay");
					result.remainingTime = JsonHelper.getString(jObject, "remainingTime");
					result.modemVer = JsonHelper.getString(jObject, "modemVer");
				}
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}

			return result;
		}

		public static String getCountryCode(String aJson) {
			String result = null;
			if (aJson == null) {
				CLog.e(TAG, "getCountryCode null parameter");
				return null;
			}

			try {
				JsonObject jObject = (JsonObject) new JsonParser().parse(aJson);
				if (!JsonHelper.isNull(jObject, "countryCode")) {
					result = JsonHelper.getString(jObject, "countryCode");
				}
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}

			return result;
		}

		/**
		 * Returns -1 for null input, unparsable JSON, a missing deviceType or a non-numeric one.
		 */
		public static int getDeviceCode(String aJson) {
			if (aJson == null) {
				CLog.e(TAG, "getDeviceCode null parameter");
				return -1;
			}

			try {
				JsonObject jObject = (JsonObject) new JsonParser().parse(aJson);
				if (!JsonHelper.isNull(jObject, "deviceType")) {
					// deviceType arrives as a string. A non-numeric value throws
					// NumberFormatException, which is caught, and the method returns -1.
					return Integer.parseInt(JsonHelper.getString(jObject, "deviceType"));
				}
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}

			return -1;
		}

		public static String getDeviceId(String aJson) {
			String result = null;
			if (aJson == null) {
				CLog.e(TAG, "getDeviceId null parameter");
				return null;
			}

			try {
				JsonObject jObject = (JsonObject) new JsonParser().parse(aJson);
				if (!JsonHelper.isNull(jObject, "uuid")) {
					result = JsonHelper.getString(jObject, "uuid");
				}
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}

			return result;
		}

		public static String getEncryptVal(String aJson) {
			String result = null;
			if (aJson == null) {
				CLog.e(TAG, "getEncryptVal null parameter");
				return null;
			}

			try {
				JsonObject jObject = (JsonObject) new JsonParser().parse(aJson);
				if (!JsonHelper.isNull(jObject, "encrypt_val")) {
					result = JsonHelper.getString(jObject, "encrypt_val");
				}
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}

			return result;
		}

		public static String getModelName(String aJson) {
			String result = null;
			if (aJson == null) {
				CLog.e(TAG, "getModelName null parameter");
				return null;
			}

			try {
				JsonObject jObject = (JsonObject) new JsonParser().parse(aJson);
				if (!JsonHelper.isNull(jObject, "modelName")) {
					result = JsonHelper.getString(jObject, "modelName");
				}
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}

			return result;
		}
	}

	public static class DeviceCode {
		private static final int UNKNOWN = -1;

		private static final int REFRIGERATOR = 101;
		private static final int KIMCHI_REFRIGERATOR = 102;
		private static final int WATER = 103;
		private static final int BEER_MAKER = 104;
		private static final int WINE_CELLAR = 105;

		private static final int LAUNDRY = 201;
		private static final int DRYER = 202;
		private static final int STYLER = 203;
		private static final int DISHWASHER = 204;

		private static final int OVEN = 301;
		private static final int RANGE = 302;
		private static final int COOKTOP = 303;
		private static final int HOOD = 304;

		private static final int AIR_CONDITIONER = 401;
		private static final int AIR_PURIFIER = 402;
		private static final int DEHUMIDIFIER = 403;
		private static final int HUMIDIFIER = 404;
		private static final int SILING_PAN = 405;

		private static final int ROBOTKING = 501;

		private static final int AIR_STATION = 4001;

		private static final int ARCH = 1001;

		private static final int MISSG = 3001;
		private static final int SENSOR = 3002;

		private static final int IOT_LIGHTING = 3003;
		private static final int IOT_MOTION_SENSOR = 3004;
		private static final int IOT_SMART_PLUG = 3005;
		private static final int IOT_DUST_SENSOR = 3006;

		private static final int SOLAR_SENSOR = 3102;
		private static final int STICK_CLEANER = 504;

		private static final int LAUNDRY2 = 221;
		private static final int DRYER2 = 222;

		/**
		 * These repeat the values of the plain constants and are not used as switch labels, since
		 * a duplicate case value would not compile.
		 */
		private static final int SIGNATURE_REFRIGERATOR = 101;
		private static final int SIGNATURE_DISHWASHER = 204;
		private static final int SIGNATURE_OVEN = 301;
		private static final int SIGNATURE_RANGE = 302;
		private static final int SIGNATURE_COOKTOP = 303;

		/**
		 * Maps a type to its numeric product code and returns -1 for types with no case. A null
		 * type throws NullPointerException from the switch, because nothing catches it here.
		 */
		public static int getDeviceCode(DeviceType aType) {
			switch (aType) {
			case REFRIGERATOR:
				return REFRIGERATOR;
			case KIMCHI_REFRIGERATOR:
				return KIMCHI_REFRIGERATOR;
			case WATER:
				return WATER;
			case BEER_MAKER:
				return BEER_MAKER;
			case WINE_CELLAR:
				return WINE_CELLAR;

			case LAUNDRY:
				return LAUNDRY;
			case DRYER:
				return DRYER;
			case STYLER:
				return STYLER;
			case DISHWASHER:
				return DISHWASHER;

			case OVEN:
				return OVEN;
			case RANGE:
				return RANGE;
			case COOKTOP:
				return COOKTOP;
			case HOOD:
				return HOOD;

			case AIRCON:
				return AIR_CONDITIONER;
			case AIR_PURIFIER:
				return AIR_PURIFIER;
			case DEHUMIDIFIER:
				return DEHUMIDIFIER;
			case HUMIDIFIER:
				return HUMIDIFIER;

			case HOMBOT:
				return ROBOTKING;

			case CLEANER:
				return STICK_CLEANER;

			default:
				break;
			}

			CLog.e(TAG, "getDeviceCode not found: " + aType);
			return UNKNOWN;
		}

		/**
		 * Maps a numeric product code to a type, trying exact codes first and the product family
		 * second.
		 */
		public static DeviceType getDeviceType(int aCode) {
			switch (aCode) {
			case REFRIGERATOR:
				return DeviceType.REFRIGERATOR;
			case KIMCHI_REFRIGERATOR:
				return DeviceType.KIMCHI_REFRIGERATOR;
			case WATER:
				return DeviceType.WATER;
			case BEER_MAKER:
				return DeviceType.BEER_MAKER;
			case WINE_CELLAR:
				return DeviceType.WINE_CELLAR;

			// Codes 221 and 222 share a type with 201 and 202, so the reverse mapping in
			// getDeviceCode(DeviceType) always yields 201 or 202, never the second code.
			case LAUNDRY:
			case LAUNDRY2:
				return DeviceType.LAUNDRY;
			case DRYER:
			case DRYER2:
				return DeviceType.DRYER;
			case STYLER:
				return DeviceType.STYLER;
			case DISHWASHER:
				return DeviceType.DISHWASHER;

			case OVEN:
				return DeviceType.OVEN;
			case RANGE:
				return DeviceType.RANGE;
			case COOKTOP:
				return DeviceType.COOKTOP;
			case HOOD:
				return DeviceType.HOOD;

			case AIR_CONDITIONER:
				return DeviceType.AIRCON;
			case AIR_PURIFIER:
				return DeviceType.AIR_PURIFIER;
			case DEHUMIDIFIER:
				return DeviceType.DEHUMIDIFIER;
			case HUMIDIFIER:
				return DeviceType.HUMIDIFIER;

			case ROBOTKING:
				return DeviceType.HOMBOT;

			case STICK_CLEANER:
				return DeviceType.CLEANER;

			case UNKNOWN:
				break;

			case IOT_LIGHTING:
			case IOT_MOTION_SENSOR:
			case IOT_SMART_PLUG:
			case IOT_DUST_SENSOR:
			case MISSG:
			case SENSOR:
			case SOLAR_SENSOR:
			case AIR_STATION:
			case ARCH:
			default:
				CLog.w(TAG, "getDeviceType not found: " + aCode);
				break;
			}

			// Every path, the exact matches aside, ends here, so UNKNOWN (-1) and the listed
			// four-digit codes reach the hundreds-digit fallback and come back as
			// DeviceType.UNKNOWN.
			return getDefaultType(aCode);
		}

		public static DeviceType getDefaultType(int code) {
			// the hundreds digit identifies the product family
			switch (code / 100) {
			case 1:
				return DeviceType.REFRIGERATOR;
			case 2:
				return DeviceType.LAUNDRY;
			case 3:
				return DeviceType.OVEN;
			case 4:
				return DeviceType.AIRCON;
			case 5:
				return DeviceType.CLEANER;
			default:
				CLog.w(TAG, "getDefaultType not found: " + code);
				return DeviceType.UNKNOWN;
			}
		}
	}

	public static class EasyPairingSsid {
		private static final String DIVIDER = "_";
		
		private static class Prefix {
			static final String DEFAULT = "AD" + DIVIDER;	
		}

		public static boolean isSolnolia(String aSsid) {
			try {
				if (aSsid == null) {
					CLog.e(TAG, "isSolnolia null parameter");
					return false;
				}
				
			   	if ((aSsid.startsWith(Prefix.DEFAULT) || aSsid.startsWith(Prefix.DEFAULT.toLowerCase())) == false) {
			   		return false;
			   	}
			   	
			   	// the last divider must be followed by exactly four characters
			   	if (aSsid.charAt(aSsid.length() - 5) != DIVIDER.charAt(0)) {
			   		return false;
			   	}
			   	
				if (DeviceType.UNKNOWN != getDeviceType(aSsid)) {
					return true;
				}
			} catch (Exception e) {
				// Ssids shorter than five characters make the charAt index negative and throw
				// here, so they fall through to the false return below instead of reaching the
				// caller.
				CLog.h(TAG, e);
			}
			return false;
		}

		public static String getModelName(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "getModelName null parameter");
				return null;
			}
			
			try {
				// Takes the text between the divider after the device code and the last divider.
				// For "AD_401_MODEL_ABCD", indexOf("_", 3) is 6, so the result is "MODEL". A model
				// name that itself contains "_" is returned whole.
				return aSsid.substring(aSsid.indexOf(DIVIDER, Prefix.DEFAULT.length()) + 1, aSsid.lastIndexOf(DIVIDER));
			} catch (Exception e) {
				CLog.e(TAG, "getModelName Exception ssid: " + aSsid);
				CLog.exception(TAG, e);
			}
			
			return null;
		}
		
		public static int getDeviceCode(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "getDeviceCode null parameter");
				return -1;
			}
			
			try {
				// The device code is the second field, e.g. "401" in "AD_401_MODEL_ABCD". A
				// non-numeric or missing field is caught and gives -1.
				return Integer.parseInt(aSsid.split(DIVIDER)[1]);
			} catch (Exception e) {
				CLog.e(TAG, "getDeviceCode Exception ssid: " + aSsid);
				CLog.exception(TAG, e);
			}
			
			return -1;
		}
		
		public static DeviceType getDeviceType(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "getDeviceType null parameter");
				return DeviceType.UNKNOWN;
			}	
			
			try {
				return DeviceCode.getDeviceType(getDeviceCode(aSsid));
			} catch (Exception e) {
				CLog.e(TAG, "getDeviceType Exception ssid: " + aSsid);
				CLog.exception(TAG, e);
			}
			
			return DeviceType.UNKNOWN;
		}
		
		public static String getMacAddress(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "getMacAddress null parameter");
				return null;
			}

			try {
				// Without any divider, lastIndexOf returns -1 and the whole ssid is returned as
				// the MAC.
				return aSsid.substring(aSsid.lastIndexOf(DIVIDER) + 1);
			} catch (Exception e) {
				CLog.e(TAG, "getMacAddress Exception ssid: " + aSsid);
				CLog.exception(TAG, e);
			}
			
			return null;
		}
		
		/**
		 * Builds the inverse of the parsers above: "AD_" + code + "_" + model + "_" + mac. A null
		 * model or mac is appended as the text "null".
		 */
		public static String getEasyPairingId(int aDeviceCode, String aModelName, String aMacAddress) {
			StringBuilder sb = new StringBuilder();
			sb.append(Prefix.DEFAULT);
			sb.append(aDeviceCode);
			sb.append(DIVIDER);
			sb.append(aModelName);
			sb.append(DIVIDER);
			sb.append(aMacAddress);
			return sb.toString();
		}
	}

	public static class Ssid {
		public static enum ModelName {
			UNKNOWN(-1),
			FRIDGE(101),
			KIMCHI(102),
			WATER(103),
			LAUNDRY(201),
			DRYER(202),
			STYLER(203),
			DISHWASHER(204),
			OVEN(301),
			RANGE(302),
			COOKTOP(303),
			HOOD(304),
			WHISEN(401),
			AC(401),
			AIR(402),
			DHUM(403),
			HOMBOT(501),
			BEER_MAKER(104),
			HUMIDIFIER(404),
			/**
			 * 16 has no exact case in DeviceCode and 16 / 100 = 0, so an ssid naming this model
			 * resolves to DeviceType.UNKNOWN, and isSolnolia rejects it.
			 */
			MCHAIR(16),
			WINE_CELLAR(105),
			;

			private int mValue;
			private ModelName(int aValue) {
				mValue = aValue;
			}

			public int getValue() {
				return mValue;
			}

			/**
			 * Reverse lookup by number. 401 always gives WHISEN, never AC, and 16 gives UNKNOWN.
			 */
			public static ModelName getInstance(int value) {
				switch (value) {
				case 101:
					return ModelName.FRIDGE;
				case 102:
					return ModelName.KIMCHI;
				case 103:
					return ModelName.WATER;
				case 201:
					return ModelName.LAUNDRY;
				case 202:
					return ModelName.DRYER;
				case 203:
					return ModelName.STYLER;
				case 204:
					return ModelName.DISHWASHER;
				case 301:
					return ModelName.OVEN;
				case 302:
					return ModelName.RANGE;
				case 303:
					return ModelName.COOKTOP;
				case 304:
					return ModelName.HOOD;
				case 401:
					return ModelName.WHISEN;
				case 402:
					return ModelName.AIR;
				case 403:
					return ModelName.DHUM;
				case 501:
					return ModelName.HOMBOT;
				case 104:
					return ModelName.BEER_MAKER;
				case 404:
					return ModelName.HUMIDIFIER;
				case 105:
					return ModelName.WINE_CELLAR;
				default:
					return ModelName.UNKNOWN;
				}
			}
		}
		
		private static final String DIVIDER = "_";

		public static int getDeviceCode(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "getModelName null parameter");
				return -1;
			}

			String modelName = getModelName(aSsid);
			if (modelName != null) {
				// Matches on the enum constant's name, ignoring case, not on its number. "WHISEN"
				// and "AC" both give 401. "UNKNOWN" gives -1, the same as no match.
				for (ModelName model : ModelName.values()) {
					if (modelName.equalsIgnoreCase(model.toString())) {
						return model.getValue();
					}
				}
			}

			return -1;
		}
		
		public static DeviceType getDeviceType(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "getDeviceType null parameter");
				return DeviceType.UNKNOWN;
			}

			try {
				return DeviceCode.getDeviceType(getDeviceCode(aSsid));
			} catch (Exception e) {
				CLog.e(TAG, "getDeviceType Exception ssid: " + aSsid);
				CLog.exception(TAG, e);
			}

			return DeviceType.UNKNOWN;
		}

		/**
		 * Which underscore-separated field holds the model depends on the prefix. "Signature"
		 * ssids use field 1, "LGEwhisen" ssids use field 0 without the "LGE", other "LGE" ssids
		 * use field 1, and all others, such as "LG_Smart_...", use field 2.
		 */
		public static String getModelName(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "getModelName null parameter");
				return null;
			}

			try {
				String result = null;
				String[] split = aSsid.split(DIVIDER);
				if (split == null) {
					return null;
				}

				if (isSignature(aSsid)) {
					if (split.length <= 1) {
						return null;
					}

					result = split[1];
				} else if (isLGE(aSsid)) {
					if (aSsid.startsWith(PrefixLGE.WHISEN)) {
						if (split.length <= 0) {
							return null;
						}

						result = split[0].replaceFirst(Prefix.LGE, "");
					} else {
						if (split.length <= 1) {
							return null;
						}

						result = split[1];
					}
				} else {
					if (split.length <= 2) {
						return null;
					}

					result = split[2];
				}

				if (result == null) {
					return null;
				}

				// Every "2" is removed so T20 names match the same enum name as the older model,
				// e.g. "DRYER2" becomes "DRYER". A model name that is only "2" becomes empty and
				// matches no enum constant.
				return result.replace("2", "");
			} catch (Exception e) {
				CLog.e(TAG, "getModelName Exception ssid: " + aSsid);
				CLog.exception(TAG, e);
			}

			return null;
		}

		public static String getMacAddress(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "getMacAddress null parameter");
				return null;
			}

			try {
				// Without any divider, the whole ssid is returned. getPassword then doubles that
				// whole string.
				return aSsid.substring(aSsid.lastIndexOf(DIVIDER) + 1);
			} catch (Exception e) {
				CLog.e(TAG, "getMacAddress Exception ssid: " + aSsid);
				CLog.exception(TAG, e);
			}

			return null;
		}

		public static String getPassword(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "getPassword null parameter");
				return null;
			}

			// the password is the ssid's MAC suffix repeated twice
			String macaddress = getMacAddress(aSsid);
			if (macaddress != null) {
				return macaddress + macaddress;
			}

			return null;
		}
		
		public static boolean isSignature(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "isSignature null parameter");
				return false;
			}

			if (aSsid.startsWith(Prefix.SIGNATURE)) {
				return true;
			}

			return false;
		}

		private static boolean isLGE(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "isLGE null parameter");
				return false;
			}

			if (aSsid.startsWith(Prefix.LGE)) {
				return true;
			}

			return false;
		}

		/**
		 * Uses the same field selection as getModelName, but keeps the "2". An ssid with too few
		 * fields throws ArrayIndexOutOfBoundsException, which is caught, and the method returns
		 * false.
		 */
		public static boolean isT20(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "isT20 null parameter");
				return false;
			}

			String modelName = null;
			try {
				String[] split = aSsid.split(DIVIDER);
				if (isSignature(aSsid)) {
					modelName = split[1];
				} else if (isLGE(aSsid)) {
					if (aSsid.startsWith(PrefixLGE.WHISEN)) {
						modelName = split[0].replaceFirst(Prefix.LGE, "");
					} else {
						modelName = split[1];
					}
				} else {
					modelName = split[2];
				}
				
				if (modelName.contains("2")) {
					return true;
				}
			} catch (Exception e) {
				CLog.e(TAG, "isT20 Exception ssid: " + aSsid);
				CLog.exception(TAG, e);
			}

			return false;
		}

		/**
		 * Accepts only ssids that have one of the three prefixes and whose model name resolves to
		 * a known DeviceType.
		 */
		public static boolean isSolnolia(String aSsid) {
			if (aSsid == null) {
				CLog.e(TAG, "isSolnolia null parameter");
				return false;
			}

			// The check is case-sensitive, unlike EasyPairingSsid.isSolnolia, which also accepts a
			// lowercase prefix.
			if ((aSsid.startsWith(Prefix.DEFAULT) || aSsid.startsWith(Prefix.SIGNATURE) || aSsid.startsWith(Prefix.LGE)) == false) {
		   		return false;
		   	}

		   	if (DeviceType.UNKNOWN != getDeviceType(aSsid)) {
		   		return true;
			}

			return false;
		}

		private static class Prefix {
			static final String DEFAULT = "LG" + DIVIDER + "Smart";
			static final String SIGNATURE = "Signature";
			static final String LGE = "LGE";
		}

		private static class PrefixLGE {
			static final String WHISEN = Prefix.LGE + "whisen";
		}
	}

	public static class Registration {
		/**
		 * Result codes are compared as strings, so "0" is not treated as "000".
		 */
		public static final String RESULT_SUCCESS = "000";
		public static final String RESULT_FAIL = "999";
		public static final String RESULT_INTERRUPT = "888";

		public static class GetDeviceInfo {
			public static class Request {

				public static String getXmlT10() {
					StringBuffer sb = new StringBuffer();
					sb.append("<mTosp>");
					sb.append("<data type=\"deviceinfo\">");
					// The timestamp makes each T10 deviceinfo request text differ from the
					// previous one.
					sb.append("<time>" + System.currentTimeMillis() + "</time>");
					sb.append("<reg>" + "000" + "</reg>");
					sb.append("</data>");
					sb.append("</mTosp>");

					return sb.toString();
				}

				public static String getJsonT20(String countryCode, String language, String dstInfo, String publicKey) {
					JsonObject req = new JsonObject();
					req.addProperty("type", "request");
					req.addProperty("cmd", "getDeviceInfo");

					JsonObject data = new JsonObject();
					data.addProperty("appVer", "1");
					data.addProperty("subCountryCode", language);
					data.addProperty("regionalCode", countryCode);
					data.addProperty("timezone", dstInfo);
					// The key is sent only when given, so a request without it has no publicKey
					// field at all.
					if (publicKey != null) {
						data.addProperty("publicKey", publicKey);
					}
					req.add("data", data);

					return req.toString();
				}
			}

			public static class Response {
				public String protocolVer = null;
				public String agentVer = null;
				public String mac = null;
				public String uuid = null;
				public String encrypt_val = null;
				public String deviceType = null;
				public String modelName = null;
				public String softwareVer = null;
				public String eepromChecksum = null;
				public String countryCode = null;
				public String modemVer = null;
				public boolean isInterrupt = false;
				public boolean result;

				public static Response createT10(Element aRoot) {
					if (aRoot == null) {
						return null;
					}

					Response info = new Response();
					info.uuid = DomHelper.getText(aRoot, "uuid");
					info.deviceType = DomHelper.getText(aRoot, "deviceType");	
					info.modelName = DomHelper.getText(aRoot, "modelName");
					return info;
				}

				public static Response createT20(JsonObject aJsonObject) {
					if (aJsonObject == null) {
						return null;
					}

					// A reply with no "result" field counts as success. "888" sets isInterrupt and
					// also makes result false, so the device fields stay null.
					Response info = new Response();
					JsonObject jObject = JsonHelper.getJsonObject(aJsonObject, "data");
					String result = JsonHelper.getString(jObject, "result");
					info.result = true;
					if (result != null) {
						info.result = RESULT_SUCCESS.equals(result);
						info.isInterrupt = RESULT_INTERRUPT.equals(result);
					}

					if (info.result) {
						info.protocolVer = JsonHelper.getString(jObject, "protocolVer");
						info.agentVer = JsonHelper.getString(jObject, "agentVer");		
						info.mac = JsonHelper.getString(jObject, "mac");
						info.uuid = JsonHelper.getString(jObject, "uuid");
						info.encrypt_val = JsonHelper.getString(jObject, "encrypt_val");
						info.deviceType = JsonHelper.getString(jObject, "deviceType");				
						info.softwareVer = JsonHelper.getString(jObject, "softwareVer");				
						info.eepromChecksum = JsonHelper.getString(jObject, "eepromChecksum");
						info.countryCode = JsonHelper.getString(jObject, "countryCode");			
						info.modemVer = JsonHelper.getString(jObject, "modemVer");
						info.modelName = JsonHelper.getString(jObject, "modelName");
					}

					return info;
				}
			}
		}

		public static class SetApInfo {
			public static class Request {

				private static String escapeXml(String aValue) {
					if (aValue == null) {
						return null;
					}
					return aValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
							.replace("\"", "&quot;").replace("'", "&apos;");
				}

				public static String getXmlT10(String ssid, String authType, String password, String subCountyCode, String regionalCode) {
					StringBuffer sb = new StringBuffer();
					sb.append("<mTosp>");
					sb.append("<data type=\"apinfo\">");
					sb.append("<bssid>" + escapeXml(ssid) + "</bssid>");
					sb.append("<security>" + authType + "</security>");
					if (password != null) {
						sb.append("<password>" + escapeXml(password) + "</password>");
					}
					sb.append("<subCountryCode>" + subCountyCode + "</subCountryCode>");
					sb.append("<regionalCode>" + regionalCode + "</regionalCode>");
					sb.append("</data>");
					sb.append("</mTosp>");

					return sb.toString();
				}

				public static String getJsonT20(String ssid, String authType, String password) {
					JsonObject req = new JsonObject();
					req.addProperty("type", "request");
					req.addProperty("cmd", "setApInfo");
					JsonObject data = new JsonObject();
					// "format" tells the device that ssid and password are Base64-encoded.
					data.addProperty("format", "B64");
					data.addProperty("ssid", CUtil.base64Encode(ssid));
					data.addProperty("security", authType);
					data.addProperty("password", CUtil.base64Encode(password));
					req.add("data", data);

					return req.toString();
				}
			}

			public static class Response {
				public boolean result;

				/**
				 * A T10 reply counts as success whenever a root element is present. Its content is
				 * not inspected.
				 */
				public static Response createT10(Element aRoot) {
					Response info = new Response();
					if (aRoot != null) {
						info.result = true;
					}
					return info;
				}

				public static Response createT20(JsonObject aJsonObject) {
					Response info = new Response();
					// A missing "data" object or "result" field leaves result false. Only "000"
					// counts as success.
					if (aJsonObject != null) {
						info.result = RESULT_SUCCESS.equals(JsonHelper.getString(
								JsonHelper.getJsonObject(aJsonObject, "data"), "result"));
					}

					return info;
				}
			}
		}

		public static class SetCertInfo {
			public static class Request {

				public static String getXmlT10(String aValid) {
					StringBuffer sb = new StringBuffer();
					sb.append("<mTosp>");
					sb.append("<data type=\"certinfo\">");		
					sb.append("<otp>" + aValid + "</otp>");
					sb.append("<svccode>" + SolnoliaServerInfo.sServiceCode + "</svccode>");
					sb.append("<svcphase>" + SolnoliaServerInfo.sServicePhase + "</svcphase>");
					sb.append("</data>");
					sb.append("</mTosp>");

					return sb.toString();
				}

				public static String getJsonT20(String aValid) {
					JsonObject req = new JsonObject();
					req.addProperty("type", "request");
					req.addProperty("cmd", "setCertInfo");
					JsonObject data = new JsonObject();
					data.addProperty("otp", aValid);
					data.addProperty("svccode", SolnoliaServerInfo.sServiceCode);
					data.addProperty("svcphase", SolnoliaServerInfo.sServicePhase);
					req.add("data", data);

					return req.toString();

				}	
			}

			public static class Response {
				public boolean result;

				public static Response createT10(Element aRoot) {
					Response info = new Response();
					if (aRoot != null) {
						info.result = true;
					}
					return info;
				}

				public static Response createT20(JsonObject aJsonObject) {
					Response info = new Response();
					if (aJsonObject != null) {
						info.result = RESULT_SUCCESS.equals(JsonHelper.getString(
								JsonHelper.getJsonObject(aJsonObject, "data"), "result"));
					}

					return info;
				}
			}
		}

		public static class SetDeviceInit {
			public static class Request {

				public static String getXmlT10() {
					return null;
				}

				public static String getJsonT20(boolean set) {
					JsonObject req = new JsonObject();
					req.addProperty("type", "request");
					req.addProperty("cmd", "setDeviceInit");
					JsonObject data = new JsonObject();
					data.addProperty("set", set ? "true" : "false");
					req.add("data", data);

					return req.toString();

				}		
			}

			public static class Response {
				public boolean result;

				public static Response createT10(Element aRoot) {
					Response info = new Response();
					if (aRoot != null) {
						info.result = true;
					}
					return info;
				}

				public static Response createT20(JsonObject aJsonObject) {
					Response info = new Response();
					if (aJsonObject != null) {
						info.result = RESULT_SUCCESS.equals(JsonHelper.getString(
								JsonHelper.getJsonObject(aJsonObject, "data"), "result"));
					}

					return info;
				}
			}
		}

		public static class ReleaseDev {
			public static class Request {

				public static String getXmlT10(String ip) {
					return null;
				}

				public static String getJsonT20() {
					JsonObject req = new JsonObject();
					req.addProperty("type", "request");
					req.addProperty("cmd", "releaseDev");

					return req.toString();
				}
			}

			public static class Response {
				public boolean result;

				public static Response createT10(Element aRoot) {
					Response info = new Response();
					if (aRoot != null) {
						info.result = true;
					}
					return info;
				}

				public static Response createT20(JsonObject aJsonObject) {
					Response info = new Response();
					if (aJsonObject != null) {
						info.result = RESULT_SUCCESS.equals(JsonHelper.getString(
								JsonHelper.getJsonObject(aJsonObject, "data"), "result"));
					}

					return info;
				}
			}
		}
	}
}
