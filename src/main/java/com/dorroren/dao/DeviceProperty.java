/*
 * One name/value pair attached to a Device through the device field, which is the reverse side of
 * Device.properties. The strings are stored as given, with no blank placeholder or length cut.
 */
package com.dorroren.dao;

/**
 * A name/value property of a device.
 */
public class DeviceProperty {

	private long id;
	private Device device;
	private String propertyName;
	private String propertyValue;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
