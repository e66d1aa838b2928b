package com.philips.lighting.model;

import java.util.ArrayList;

/**
 * Passes null identifier and name to the base class, so the base part of equals and hashCode
 * compares and hashes those nulls unless they are set later.
 */
public class PHBridgeConfiguration extends PHBridgeResource {

	private String apiVersion; // api version
	private String macAddress; // mac address
	private String bridgeId;
	private String name2; // human readable name
	private String dateTime; // current time on bridge
	private Boolean dhcp;
	private String ipAddress;
	private String netmask;
	private String gateway;
	private String proxyAddress;
	private Boolean portalServices;
	private Boolean proxyEnabled;
	private PHPortalState portalState;
	/**
	 * Defaults to -55 until setRssiThreshold is called.
	 */
	private int rssiThreshold = -55;
	private String swVersion;
	private String timeZone;
	private String uuid = null;
	/**
	 * Starts as an empty list, but setWhiteList can replace it with null; equals and hashCode
	 * handle null.
	 */
	private ArrayList<PHWhiteListEntry> whiteList = new ArrayList<PHWhiteListEntry>();
	private boolean linkButton = false;
	private boolean portalConnected;
	private String zigbeeChannel;
	private PHBackup backup;
	private Integer utcOffset = null;
	private PHSoftwareUpdateStatus softwareUpdate;
	private String modelId;

	public PHBridgeConfiguration() {
		super(null, null);
	}

	public void setSoftwareUpdate(PHSoftwareUpdateStatus softwareUpdateReadyState) {
		this.softwareUpdate = softwareUpdateReadyState;
	}

	public void setDhcp(Boolean dhcp) {
		this.dhcp = dhcp;
	}

	public void setPortalServices(Boolean portalServices) {
		this.portalServices = portalServices;
	}

	/**
	 * Returns the UniqueId of this bridge: the bridge id if set, otherwise
	 * derived from the MAC address with FFFE inserted in the middle.
	 * 
	 * @return the bridge UniqueId
	 */
	public String getUniqueId() {
		// A set bridge id always wins over the MAC address.
		if (bridgeId != null) {
			return bridgeId;
		} else if (macAddress != null) {
			// Colons are stripped first, so "00:17:88:aa:bb:cc" becomes "001788aabbcc" and the
			// result is "001788FFFEAABBCC".
			String mac = macAddress.replace(":", "");
			// Any MAC that is not 12 characters after stripping colons is returned unchanged,
			// colons and case kept.
			if (mac.length() != 12) {
				return macAddress;
			}
			String id = (mac.substring(0, 6) + "FFFE" + mac.substring(6)).toUpperCase();
			return id;
		}
		// Null only when neither the bridge id nor the MAC address is set.
		return null;
	}

	public String getName2() {
		return name2;
	}
	
	/**
	 * Compares the same fields that hashCode hashes: zigbeeChannel and portalConnected never
	 * affect equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// The base check returns false for null and for a different class, so obj is non-null past
		// this point.
		if (super.equals(obj) == false) {
			return false;
		}

		// Exact class match, so a subclass instance is never equal to a plain configuration.
		if (PHBridgeConfiguration.class != obj.getClass()) {
			return false;
		}

		PHBridgeConfiguration other = (PHBridgeConfiguration) obj;
		if (uuid == null) {
			if (other.uuid != null) {
				return false;
			}
		} else if (uuid.equals(other.uuid) == false) {
			return false;
		}
		if (bridgeId == null) {
			if (other.bridgeId != null) {
				return false;
			}
		} else if (bridgeId.equals(other.bridgeId) == false) {
			return false;
		}
		
		if (proxyEnabled == null) {
			if (other.proxyEnabled != null) {
				return false;
			}
		} else if (proxyEnabled.equals(other.proxyEnabled) == false) {
			return false;
		}
		if (dhcp == null) {
			if (other.dhcp != null) {
				return false;
			}
		} else if (dhcp.equals(other.dhcp) == false) {
			return false;
		}
		if (timeZone == null) {
			if (other.timeZone != null) {
				return false;
			}
		} else if (timeZone.equals(other.timeZone) == false) {
			return false;
		}
		if (name2 == null) {
			if (other.name2 != null) {
				return false;
			}
		} else if (name2.equals(other.name2) == false) {
			return false;
		}
		if (modelId == null) {
			if (other.modelId != null) {
				return false;
			}
		} else if (modelId.equals(other.modelId) == false) {
			return false;
		}
		
		if (macAddress == null) {
			if (other.macAddress != null) {
				return false;
			}
		} else if (macAddress.equals(other.macAddress) == false) {
			return false;
		}
		if (apiVersion == null) {
			if (other.apiVersion != null) {
				return false;
			}
		} else if (apiVersion.equals(other.apiVersion) == false) {
			return false;
		}
		if (proxyAddress == null) {
			if (other.proxyAddress != null) {
				return false;
			}
		} else if (proxyAddress.equals(other.proxyAddress) == false) {
			return false;
		}
		
		if (portalServices == null) {
			if (other.portalServices != null) {
				return false;
			}
		} else if (portalServices.equals(other.portalServices) == false) {
			return false;
		}
		
		if (portalState == null) {
			if (other.portalState != null) {
				return false;
			}
		} else if (portalState.equals(other.portalState) == false) {
			return false;
		}
		
		if (netmask == null) {
			if (other.netmask != null) {
				return false;
			}
		} else if (netmask.equals(other.netmask) == false) {
			return false;
		}
		
		// Primitive fields are compared directly because they cannot be null.
		if (this.rssiThreshold != other.rssiThreshold) {
			return false;
		}
		
		if (this.linkButton != other.linkButton) {
			return false;
		}
		
		if (softwareUpdate == null) {
			if (other.softwareUpdate != null) {
				return false;
			}
		} else if (softwareUpdate.equals(other.softwareUpdate) == false) {
			return false;
		}
		if (backup == null) {
			if (other.backup != null) {
				return false;
			}
		} else if (backup.equals(other.backup) == false) {
			return false;
		}
		if (gateway == null) {
			if (other.gateway != null) {
				return false;
			}
		} else if (gateway.equals(other.gateway) == false) {
			return false;
		}
		if (swVersion == null) {
			if (other.swVersion != null) {
				return false;
			}
		} else if (swVersion.equals(other.swVersion) == false) {
			return false;
		}
		
		if (dateTime == null) {
			if (other.dateTime != null) {
				return false;
			}
		} else if (dateTime.equals(other.dateTime) == false) {
			return false;
		}
		
		if (ipAddress == null) {
			if (other.ipAddress != null) {
				return false;
			}
		} else if (ipAddress.equals(other.ipAddress) == false) {
			return false;
		}
		
		// List equality is element-by-element in order, so the same entries in another order are
		// unequal.
		if (whiteList == null) {
			if (other.whiteList != null) {
				return false;
			}
		} else if (whiteList.equals(other.whiteList) == false) {
			return false;
		}
		
		if (utcOffset == null) {
			if (other.utcOffset != null) {
				return false;
			}
		} else if (utcOffset.equals(other.utcOffset) == false) {
			return false;
		}
		
		
		return true;
	}

	public void setName2(String name) {
		this.name2 = name;
	}

	public PHSoftwareUpdateStatus getSoftwareUpdate() {
		return softwareUpdate;
	}

	public void setMacAddress(String string) {
		this.macAddress = string;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		result = prime * result + ((bridgeId == null) ? 0 : bridgeId.hashCode());
		result = prime * result + ((proxyEnabled == null) ? 0 : proxyEnabled.hashCode());
		result = prime * result + ((dhcp == null) ? 0 : dhcp.hashCode());
		result = prime * result + ((timeZone == null) ? 0 : timeZone.hashCode());
		result = prime * result + ((name2 == null) ? 0 : name2.hashCode());
		result = prime * result + ((modelId == null) ? 0 : modelId.hashCode());
		result = prime * result + ((macAddress == null) ? 0 : macAddress.hashCode());
		result = prime * result + ((apiVersion == null) ? 0 : apiVersion.hashCode());
		result = prime * result + ((proxyAddress == null) ? 0 : proxyAddress.hashCode());
		result = prime * result + ((portalServices == null) ? 0 : portalServices.hashCode());
		result = prime * result + ((portalState == null) ? 0 : portalState.hashCode());
		result = prime * result + ((netmask == null) ? 0 : netmask.hashCode());
		result = prime * result + rssiThreshold;
		// 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
		result = prime * result + (linkButton ? 1231 : 1237);
		result = prime * result + ((softwareUpdate == null) ? 0 : softwareUpdate.hashCode());
		result = prime * result + ((backup == null) ? 0 : backup.hashCode());
		result = prime * result + ((gateway == null) ? 0 : gateway.hashCode());
		result = prime * result + ((swVersion == null) ? 0 : swVersion.hashCode());
		result = prime * result + ((dateTime == null) ? 0 : dateTime.hashCode());
		result = prime * result + ((ipAddress == null) ? 0 : ipAddress.hashCode());
		result = prime * result + ((whiteList == null) ? 0 : whiteList.hashCode());
		result = prime * result + ((utcOffset == null) ? 0 : utcOffset.hashCode());
		return result;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setProxyAddress(String string) {
		this.proxyAddress = string;
	}

	public void setNetmask(String string) {
		this.netmask = string;
	}

	public void setZigbeeChannel(String string) {
		this.zigbeeChannel = string;
	}

	public void setGateway(String string) {
		this.gateway = string;
	}

	public void setSwVersion(String string) {
		this.swVersion = string;
	}

	public void setDateTime(String string) {
		this.dateTime = string;
	}

	public void setIpAddress(String string) {
		this.ipAddress = string;
	}

	public void setRssiThreshold(int parseInt) {
		this.rssiThreshold = parseInt;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setTimeZone(String string) {
		this.timeZone = string;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setModelId(String string) {
		this.modelId = string;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setApiVersion(String string) {
		this.apiVersion = string;
	}

	public void setWhiteList(ArrayList<PHWhiteListEntry> whiteList2) {
		this.whiteList = whiteList2;
	}

	public PHBackup getBackup() {
		return backup;
	}

	public void setPortalState(PHPortalState state) {
		this.portalState = state;
	}

	public void setUtcOffset(Integer integer) {
		this.utcOffset = integer;
	}
	
	public void setProxyEnabled(Boolean boolean1) {
		this.proxyEnabled = boolean1;
	}

	public void setPortalConnected(boolean parseBoolean) {
		this.portalConnected = parseBoolean;
	}

	public void setBackup(PHBackup backupNew) {
		this.backup = backupNew;
	}

	/**
	 * Stored upper-case so getUniqueId and equals see one case; null is kept as null.
	 */
	public void setBridgeId(String bridgeId) {
		if(bridgeId != null){
			this.bridgeId = bridgeId.toUpperCase();
		} else {
			this.bridgeId = bridgeId;
		}

	}

}
