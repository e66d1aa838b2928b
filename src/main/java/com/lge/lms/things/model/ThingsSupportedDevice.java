package com.lge.lms.things.model;

import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsModel.DeviceType;
import com.lge.lms.things.model.ThingsModel.RegistrationType;
import com.lge.lms.things.model.ThingsModel.ServiceType;

public class ThingsSupportedDevice {
	private String mModelName 	= null;
	private String mSolnoLiaName 	= null;
	private ServiceType mServiceType = null;
	private DeviceType mDeviceType 	= null;
	private RegistrationType mRegistrationType 	= null;
	public static final String TAG = ThingsSupportedDevice.class.getSimpleName();
	
	/**
	 * A null modelName is logged and leaves every field null, including the other arguments passed
	 * in.
	 */
	public ThingsSupportedDevice(String modelName, String solnoLiaName, ServiceType serviceType, DeviceType deviceType, RegistrationType regType) {
		if(modelName == null) {
			CLog.e(TAG, "ThingsSupportedDevice invalid object");
		}
		else {
			mModelName 	= 	modelName;
			mSolnoLiaName = solnoLiaName;
			mServiceType = serviceType;
			mDeviceType = deviceType;
			mRegistrationType = regType;			
		}
	}
	
	public DeviceType getDeviceType() {
		return mDeviceType;
	}
	public String getModelName() {
		return mModelName;
	}
	public RegistrationType getRegistrationType() {
		return mRegistrationType;
	}
	/**
	 * Service type and SolnoLia name have no setters, so only the constructor sets them.
	 */
	public ServiceType getServiceType() {
		return mServiceType;
	}
	public String getSolnoLiaName() {
		return mSolnoLiaName;
	}
	
	public void setDeviceType(DeviceType mDeviceType) {
		this.mDeviceType = mDeviceType;
	}
	public void setModelName(String mModelName) {
		this.mModelName = mModelName;
	}
	public void setRegistrationType(RegistrationType mRegistrationType) {
		this.mRegistrationType = mRegistrationType;
	}
	
	/**
	 * Builds a new ThingsDevice on each call. The model name is passed for four of the arguments
	 * and an empty string for one.
	 */
	public ThingsDevice getThingsDevice() {
		ThingsDevice thingsDevice = new ThingsDevice(mServiceType, mModelName, 
				mDeviceType, mModelName, mModelName, "", mModelName);
		return thingsDevice;
	}
}
