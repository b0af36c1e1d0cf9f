/*
 * Holds a device's enrollment code and registration time together with its property set; each
 * DeviceProperty points back to one Device. The strings here are not normalized by DAOUtils and
 * may be null.
 */
package com.dorroren.dao;

import java.util.HashSet;
import java.util.Set;

/**
 * A registered (mobile) device of the configuration database, with its name/value properties.
 */
public class Device {

	private long id;
	private String enrollmentCode;
	private long registrationTime;
	/**
	 * Starts as an empty HashSet so a new device can take properties right away; setProperties
	 * swaps in the caller's set, null included.
	 */
	private Set<DeviceProperty> properties = new HashSet<DeviceProperty>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEnrollmentCode() {
		return enrollmentCode;
	}

	public void setEnrollmentCode(String enrollmentCode) {
		this.enrollmentCode = enrollmentCode;
	}

	public long getRegistrationTime() {
		return registrationTime;
	}

	public void setRegistrationTime(long registrationTime) {
		this.registrationTime = registrationTime;
	}

	public Set<DeviceProperty> getProperties() {
		return properties;
	}

	public void setProperties(Set<DeviceProperty> properties) {
		this.properties = properties;
	}
}
