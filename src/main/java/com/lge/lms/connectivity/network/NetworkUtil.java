package com.lge.lms.connectivity.network;

import com.lge.common.CLog;
import com.lge.common.CUtil;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkUtil {
	
	public static final String TAG = "NetworkUtil";
	
	private static final Pattern IPV4_PATTERN = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    private static final int ETHER_ADDR_LEN = 6;

    private static final Pattern MAC_PATTERN = Pattern.compile("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$");

    /** Whether the text is a MAC address of six hex octets separated by colons. */
    public static boolean isMacAddress(String address) {
        return address != null && MAC_PATTERN.matcher(address).matches();
    }

    /**
     *  String form of the default MAC address.
     */
    public static final String DEFAULT_MAC_ADDRESS_STR = "02:00:00:00:00:00";

    /**
     * Keeps the low 48 bits, 0xFFFFFFFFFFFF, which is the width of a MAC address held in a long.
     */
    private static final long VALID_LONG_MASK = (1L << 48) - 1;
    /**
     * Static initializers run in textual order, so any fallback inside longAddrFromStringAddr
     * still reads DEFAULT_MAC_ADDRESS as 0 here, because that field is assigned further down. The
     * first octet becomes the top byte, so this mask is 0x020000000000.
     */
    private static final long LOCALLY_ASSIGNED_MASK =
            NetworkUtil.longAddrFromStringAddr("2:0:0:0:0:0");
    /**
     * Mask 0x010000000000, the group bit of the first octet.
     */
    private static final long MULTICAST_MASK =
            NetworkUtil.longAddrFromStringAddr("1:0:0:0:0:0");

    private static final long DEFAULT_MAC_ADDRESS =
            NetworkUtil.longAddrFromStringAddr(DEFAULT_MAC_ADDRESS_STR);

    /**
     * Check if the MAC address is a locally assigned address
     * see 802-2001 Section 8 "Link-Layer Address Structure"
     *
     * @param address the mac address to check
     * @return true it is locally assigned, false if globally assigned
     */
	public static boolean isLocallyAssigned(long address) {
        return (address & LOCALLY_ASSIGNED_MASK) != 0;
    }

    /**
     * Check if the MAC address is multicast or unicast
     * see 802-2001 Section 8 "Link-Layer Address Structure"
     *
     * @param address the mac address to check
     * @return true it is a multicast addres, false if it is a unicast address
     */
    public static boolean isMulticastAddress(long address) {
        return (address & MULTICAST_MASK) != 0;
    }

    /**
     * Checks if two BSSIDs belong to the same AP, ignoring the lower 5 bits of the last octet.
     *
     * @param aBssid The BSSID of an AP.
     * @param bBssid The BSSID of an AP.
     * @return {@code true} if Bssid of each AP is identical.
     * @hide
     */
    public static boolean isSameAp(String aBssid, String bBssid) {
        if (aBssid == null || bBssid == null) {
            CLog.w(TAG, "isSameAp null parameter aBssid: " + aBssid + ", bBssid: " + bBssid);
            return false;
        }

        // Either string failing to convert ends in false, so an unparsable BSSID never matches
        // anything, not even itself.
        byte[] aBssidBytes = CUtil.getBytesFromMacAddress(aBssid);
        byte[] bBssidBytes = CUtil.getBytesFromMacAddress(bBssid);

        if (aBssidBytes == null || bBssidBytes == null) {
            CLog.w(TAG, "isSameAp byte convert failed aBssidBytes: " + aBssidBytes
                                                 + ", bBssidBytes: " + bBssidBytes);
            return false;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSameAp aBssid: " + aBssid + ", bBssid: " + bBssid);
        }

        // Keeping only the top three bits of the last octet makes ...:a1 and ...:bf both 0xa0, so
        // they count as the same AP.
        aBssidBytes[5] &= 0xe0;
        bBssidBytes[5] &= 0xe0;

        for (int i = 0; i < 6; i++) {
            if (aBssidBytes[i] != bBssidBytes[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if the MAC address is a valid IEEE 802 unicast address.
     *
     * Specifically, this checks that the group/individual bit is cleared,
     * indicating a unicast address, and that the locally administered bit is
     * set, indicating a un-registered MAC address.
     *
     * Returns false if the MAC address is the default MAC address 02:00:00:00:00:00.
     *
     * @param address MAC address to be validated.
     * @return true if valid, false if invalid.
     */
    public static boolean isValidMacAddressForRandomization(long address) {
        // Every address from createRandomUnicastAddress already passes the first two checks, so
        // for those addresses only the comparison with the default can fail.
        boolean valid = true;
        valid &= !isMulticastAddress(address);

        // must be locally assigned
        valid &= isLocallyAssigned(address);

        // make sure it is not a default address
        valid &= (DEFAULT_MAC_ADDRESS != address);

        return valid;
    }

    /**
     * Generates a new address that is locally assigned.
     *
     * The address is a random 6 byte value that has its individual bit cleared, and
     * its locally administered bit set.
     * @return newly generated mac address
     */
    private static long createRandomUnicastAddress() {
        // Order matters: truncate to 48 bits first, then set the locally assigned bit, then clear
        // the group bit, so neither bit can be undone by a later step.
        long address = new SecureRandom().nextLong();
        address &= VALID_LONG_MASK;
        address |= LOCALLY_ASSIGNED_MASK;
        address &= ~MULTICAST_MASK;
        return address;
    }

    private static final int MAXIMUM_RANDOM_MAC_GENERATION_RETRY = 3;

    /**
     * Generates a new randomized MAC address.
     *
     * @return the generated MAC address as a string, or the default MAC address if generation failed.
     */
    public static String getOrCreateRandomizedMacAddress() {
        try {
            long newLongMac = createRandomUnicastAddress();
            // At most four addresses are drawn in total: one first draw plus three retries.
            for (int i = 0; i < MAXIMUM_RANDOM_MAC_GENERATION_RETRY
                    && !isValidMacAddressForRandomization(newLongMac); i++) {
                newLongMac = createRandomUnicastAddress();
            }

            // If every draw hit the default address, the default is returned on purpose rather
            // than an invalid address.
            if (!isValidMacAddressForRandomization(newLongMac)) {
                newLongMac = DEFAULT_MAC_ADDRESS;
            }

            return stringAddrFromLongAddr(newLongMac);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return DEFAULT_MAC_ADDRESS_STR;
    }

    public static String ntoa(int ip) {
        if (ip == 0) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        buf
                .append((ip >> 0) & 0xff).append('.')
                .append((ip >> 8) & 0xff).append('.')
                .append((ip >> 16) & 0xff).append('.')
                .append((ip >> 24) & 0xff);
        return buf.toString();
    }

    /**
     * Converting IP address to network order int
     * Assumes IP address is in X.X.X.X form.
     * If the string is invalid it will return 0.
     * @param from String containing IP address in X.X.X.X form
     * @return IP address in network order
     */
    public static int aton(String from) {
        int to = 0;
        int shift = 0;

        if (from == null) {
            return 0;
        }

        // The dot is escaped inside a character class, because split takes a regex and a bare "."
        // would match every character.
        String[] fromArray = from.split("[.]");
        if (fromArray == null) {
            return 0;
        }
        if (fromArray.length != 4) {
            return 0;
        }

        for (String fromToken : fromArray) {
            int i;
            try {
                i = Integer.parseInt(fromToken);
            } catch (NumberFormatException e) {
                return 0;
            }
            if (i < 0 || i > 255) {
                return 0;
            }
            to |= (i << shift);
            shift += 8;
        }

        return to;
    }

    private static long longAddrFromStringAddr(String addr) {
        boolean error = true;
        long longAddr = 0;
        try {
            String[] parts = addr.split(":");
            if (parts.length != ETHER_ADDR_LEN) {
                throw new IllegalArgumentException(addr + " was not a valid MAC address");
            }

            // The first part becomes the highest byte: "2:0:0:0:0:0" gives 2 << 40. A negative hex
            // token such as "-1" parses without error, so the range check rejects it as well.
            for (int i = 0; i < parts.length; ++i) {
                int x = Integer.valueOf(parts[i], 16);
                if (x < 0 || 0xFF < x) {
                    throw new IllegalArgumentException(addr + "was not a valid MAC address");
                }
                longAddr += ((long) x << (8 * (ETHER_ADDR_LEN - 1 - i)));
            }
            error = false;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        // Any error, including a wrong part count, yields DEFAULT_MAC_ADDRESS instead of a partial
        // value.
        if (error) {
            longAddr = DEFAULT_MAC_ADDRESS;
        }
        return longAddr;
    }

    private static String stringAddrFromLongAddr(long addr) {
        // Only the low 48 bits are printed, as lowercase two-digit hex, highest byte first.
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                (addr >> 40) & 0xFF,
                (addr >> 32) & 0xFF,
                (addr >> 24) & 0xFF,
                (addr >> 16) & 0xFF,
                (addr >> 8) & 0xFF,
                addr & 0xFF);
    }

    /**
     * Converts a Wi-Fi MAC address to the P2P MAC address by toggling bit 1
     * of the low nibble of the first octet.
     * @param p2pIfAddr MAC address in XX:XX:XX:XX:XX:XX form
     * @return the converted MAC address, or null on failure
     */
    public static String getWiFiToP2PMacAddress(String p2pIfAddr) {
        if ( p2pIfAddr == null ) {
            CLog.e(TAG, "getWiFiToP2PMacAddress invalid parameter");
            return null;
        }
        try {
            int bitIndex;
            String b = "";
            String[] arrP2PMacAddr = p2pIfAddr.split(":");

            bitIndex = 1;
            // Bit 1 of the second hex digit is 0x02 of the first octet, so "00:11:22:33:44:55"
            // becomes "02:11:22:33:44:55". Applying the method twice restores the input. The
            // rewritten digit is always lowercase, while the other digits keep their case. An
            // octet shorter than two characters throws, and that ends as null.
            arrP2PMacAddr[0] = arrP2PMacAddr[0].charAt(0) + Integer.toHexString(bitToggle(Integer.decode("0x" + arrP2PMacAddr[0].charAt(1)), bitIndex));

            for (int i = 0; i < arrP2PMacAddr.length; i++) {
                b = b + arrP2PMacAddr[i];
                if (i != arrP2PMacAddr.length-1) {
                    b = b + ":";
                }
            }

            return b;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return null;
    }

    /**
     * Returns the other P2P MAC address form by toggling bit 3 of the high nibble
     * of the fifth octet.
     * @param srcMacAddress MAC address in XX:XX:XX:XX:XX:XX form
     * @return the converted MAC address, or null on failure
     */
    public static String getOtherP2PMacAddress(String srcMacAddress) {
        if ( srcMacAddress == null ) {
            CLog.e(TAG, "getOtherP2PMacAddress invalid parameter");
            return null;
        }
        try {
            int bitIndex;
            String b = "";
            String[] arrMacAddr = srcMacAddress.split(":");

            bitIndex = 3;
            // Bit 3 of the first hex digit is 0x80 of the fifth octet, so "44" becomes "c4". An
            // input with fewer than five octets throws, and that ends as null.
            arrMacAddr[4] = Integer.toHexString(bitToggle(Integer.decode("0x" + arrMacAddr[4].charAt(0)), bitIndex)) +
                    arrMacAddr[4].charAt(1);

            for (int i = 0; i < arrMacAddr.length; i++) {
                b = b + arrMacAddr[i];
                if (i != arrMacAddr.length-1) {
                    b = b + ":";
                }
            }

            return b;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return null;
    }

	/**
	 * Builds a P2P MAC address by toggling bit 1 of the low nibble of the first octet,
	 * and, if bSetActiveBit is set, bit 3 of the high nibble of the fifth octet.
	 * @param srcMacAddress MAC address in XX:XX:XX:XX:XX:XX form
	 * @param bSetActiveBit whether the fifth octet is toggled too
	 * @return the converted MAC address, or null on failure
	 */
	public static String getP2PMacAddress(String srcMacAddress, boolean bSetActiveBit) {
        if ( srcMacAddress == null ) {
            CLog.e(TAG, "getP2PMacAddress invalid parameter");
            return null;
        }
        try {
			int bitIndex;
			String b = "";
			String[] arrMacAddr = srcMacAddress.split(":");

			bitIndex = 1;
			// This is the same toggle as in getWiFiToP2PMacAddress. When bSetActiveBit is true, it
			// is combined with the fifth-octet toggle from getOtherP2PMacAddress.
			arrMacAddr[0] = arrMacAddr[0].charAt(0) + Integer.toHexString(bitToggle(Integer.decode("0x" + arrMacAddr[0].charAt(1)), bitIndex));

			if (bSetActiveBit) {
				bitIndex = 3;
				arrMacAddr[4] = Integer.toHexString(bitToggle(Integer.decode("0x" + arrMacAddr[4].charAt(0)), bitIndex)) +
						arrMacAddr[4].charAt(1);
			}

			for (int i = 0; i < arrMacAddr.length; i++) {
				b = b + arrMacAddr[i];
				if (i != arrMacAddr.length-1) {
					b = b + ":";
				}
			}

			return b;
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}

		return null;
	}

	/**
	 * Checks whether two P2P MAC addresses are equal, either directly or after
	 * converting the first one with {@link #getOtherP2PMacAddress(String)}.
	 * @param addrA first MAC address
	 * @param addrB second MAC address
	 * @return true if they match
	 */
	public static boolean isSameP2PMacAddress(String addrA, String addrB) {
        if ( addrA == null || addrB == null ) {
            CLog.e(TAG, "getP2PMacAddress invalid parameter");
            return false;
        }
        try {
            String otherP2PMacAddress = getOtherP2PMacAddress(addrA);
            if ( otherP2PMacAddress == null ) {
                CLog.e(TAG, "getP2PMacAddress getOtherP2PMacAddress fail");
                return false;
            }

            // String.equals is case sensitive, so the same address written in different letter
            // case does not match. Only addrA is converted; addrB is compared exactly as given.
            if (otherP2PMacAddress.equals(addrB) || addrA.equals(addrB)) {
                return true;
            }
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}

		return false;
	}

	/**
	 * Toggles the bit at bitIndex.
	 *
	 * @param srcAddressPrefix value to change
	 * @param bitIndex index of the bit to toggle
	 * @return the value with the bit toggled
	 */
	private static int bitToggle(int srcAddressPrefix, int bitIndex) {
		// The result equals srcAddressPrefix ^ mask, so two calls with the same index cancel out.
		int mask = 1 << bitIndex;
		if ((srcAddressPrefix & mask) != 0) { //ex: bitIndex가 3인데 1101 + 1000 -> 0101
			//액티브 비트가 1 인 경우
			return srcAddressPrefix & (~mask);
		}
		else {
			//액티브 비트가 0 인 경우
			return srcAddressPrefix | mask; //ex: bitIndex가 3인데 0101 + 1000 -> 1101
		}
	}

    public static String hasNetworkInterface(String[] ifaces) {
        if (ifaces == null || ifaces.length == 0) {
            CLog.w(TAG, "hasNetworkInterface: ifaces is null");
            return null;
        }

        // Defensive copy
        String[] patterns = ifaces.clone();
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface networkInterface = e.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }

                String ifaceName = networkInterface.getName();
                if (ifaceName == null) {
                    continue;
                }
                for (String pattern : patterns) {
                    if (ifaceName.equals(pattern)) {
                        if (hasValidIPv4Address(networkInterface)) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "hasNetworkInterface return [" + ifaceName + "]");
                            }
                            return ifaceName;
                        } else {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, ifaceName + " doesn't have any valid IPv4 Address");
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            CLog.exception(TAG, ex);
        }

        return null;
    }

	/**
	 * Returns an empty list, never null, when nothing is found or enumeration fails. If
	 * enumeration fails partway, the addresses collected so far are kept.
	 */
	public static ArrayList<String> getActiveHostAddresses() {
		ArrayList<String> ret = new ArrayList<String>();

		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while(e.hasMoreElements()) {
				NetworkInterface networkInterface = e.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
					while(addresses.hasMoreElements()) {
						InetAddress address = addresses.nextElement();
						if(address instanceof Inet4Address) {
							ret.add(address.getHostAddress()); // only IPv4 addresses are returned
						}
					}
				}
			}
		} catch(Exception e) {
			CLog.exception(TAG, e);
		}

		return ret;
	}

	private static boolean hasValidIPv4Address(NetworkInterface networkInterface) {
		Enumeration<InetAddress> addrEnum = networkInterface.getInetAddresses();
		while (addrEnum.hasMoreElements()) {
			InetAddress inetAddr = addrEnum.nextElement();
			// Both tests are applied: the address must be an Inet4Address and its text form must
			// also match IPV4_PATTERN.
			if (inetAddr instanceof Inet4Address && isIPv4Address(inetAddr.getHostAddress())) {
				return true;
			}
		}
		return false;
	}

    private static boolean isIPv4Address(String ip) {
        if (ip == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isIPv4Address ip is null");
            }
            return false;
        }

		Matcher matcher = IPV4_PATTERN.matcher(ip);
		return matcher.matches();
    }

    public static final int byteArrayToInt(byte[] bytes, int offset) {
        // Reads four bytes big-endian, so {0x00,0x00,0x01,0x02} gives 258. The -1 returned for a
        // short or null buffer is the same value that FF FF FF FF decodes to.
        if (bytes == null || bytes.length - offset < 4) {
            return -1;
        }

        return (((bytes[offset] & 0xFF) << 24) + ((bytes[offset + 1] & 0xFF) << 16) + ((bytes[offset + 2] & 0xFF) << 8) + (bytes[offset + 3] & 0xFF));
    }
    
    /** Wi-Fi network information: SSID, PSK and security type */
    public static class WiFiData implements Serializable {
    	private static final long serialVersionUID = 6166662681101232862L;
    	
    	public static final int SECURITY_NONE 		= 0;
    	public static final int SECURITY_WEP 		= 1;
    	public static final int SECURITY_PSK 		= 2;
    	public static final int SECURITY_EAP 		= 3;
    	public static final int SECURITY_WAPI_PSK 	= 4;
    	public static final int SECURITY_WAPI_CERT 	= 5;
    	
    	private String mSsid = null;
    	private String mPsk = null;
    	private int mSecurity = SECURITY_NONE;
    	
		public WiFiData(String ssid, String psk, int security) {
			super();
			
			mSsid = ssid;
			mPsk = psk;
			mSecurity = security;
		}

		public String getSsid() {
			return mSsid;
		}

		public String getPsk() {
			return mPsk;
		}

		public int getSecurity() {
			return mSecurity;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mSecurity;
			// The PSK is left out here to stay consistent with equals.
			result = prime * result + ((mSsid == null) ? 0 : mSsid.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			
			if (obj == null) {
				return false;
			}
			
			try {
				// An argument of another type throws ClassCastException here, which is caught and
				// ends as false.
				WiFiData other = (WiFiData) obj;			
				
				if (mSecurity != other.mSecurity) {
					return false;
				}
				
				// A null SSID never equals another instance; only the same object matches through
				// the first check.
				if (mSsid != null && mSsid.equals(other.mSsid)) {
					return true;
				}
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}
			
			return false;
		}
    }
}
