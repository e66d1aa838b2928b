package com.philips.lighting.model;

/**
 * Both fields are boxed and start as null until set.
 */
public class PHAppData {
	
	private Integer version;
	private String name;
	
	public void setVersion(Integer version) {
		this.version = version;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
