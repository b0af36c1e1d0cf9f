/*
 * Persists Device rows and their DeviceProperty children through the inherited Hibernate template,
 * using the HQL constants below. Lookups fetch each device's properties in the same query. A fetch
 * join returns one row per property, so duplicates are removed with distinct or with the result
 * transformer. Failures are wrapped in RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.dao.Device;
import com.dorroren.dao.DeviceProperty;
import com.dorroren.dao.RTNID;

import java.util.List;

import org.hibernate.transform.DistinctRootEntityResultTransformer;

public class DeviceDaoImpl extends GenericDao<Device> {

	private static final String DELETE_DEVICE_BY_PKID = "delete Device d where d.id=?";
	private static final String DELETE_DEVICEPROP_BYPKID = "delete DeviceProperty d where d.device.id=?";
	private static final String DEVICE_BYENROLLMENTCODE = "Select d from Device d left join fetch d.properties p where d.enrollmentCode=? order by d.id";
	private static final String DEVICE_BY_EMAIL = "Select distinct d from Device d left join fetch d.properties p where exists (select ep from DeviceProperty ep where ep.device = d and ep.propertyName='email' and ep.propertyValue=?) order by d.id";
	private static final String DEVICE_BY_REGDATE = "Select d from Device d left join fetch d.properties p order by d.registrationTime,d.id";

	@Override
	protected Class<Device> getDomainClass() {
		return Device.class;
	}

	/**
	 * Removes the device's properties by device id first and then the device row itself, as two
	 * bulk HQL statements that do not pass through the session's per-entity delete.
	 */
	public void deleteByPKID(RTNID e) {
		try {
			getHibernateTemplate().bulkUpdate(DELETE_DEVICEPROP_BYPKID, (Object) e.getId());
			getHibernateTemplate().bulkUpdate(DELETE_DEVICE_BY_PKID, (Object) e.getId());
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}

	public void save(DeviceProperty dp) {
		try {
			getHibernateTemplate().saveOrUpdate(dp);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}

	/**
	 * The fetch join repeats a device once per property, ordered by id. Element 0 is therefore the
	 * lowest-id device with that code, or null when there is none.
	 */
	public Device getDeviceByEnrollmentCode(String enrollmentCode) {
		try {
			List<Device> devices = getHibernateTemplate().find(DEVICE_BYENROLLMENTCODE, enrollmentCode);
			return (devices == null || devices.isEmpty()) ? null : devices.get(0);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}

	/**
	 * Matches devices that have an 'email' property with the given value and still fetches all of
	 * their properties. Returns null, not an empty list, when none match.
	 */
	public List<Device> getDevicesByEmail(String email) {
		try {
			List<Device> devices = getHibernateTemplate().find(DEVICE_BY_EMAIL, email);
			return (devices == null || devices.isEmpty()) ? null : devices;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}

	/**
	 * Without distinct, the fetch join lists a device with three properties three times. The
	 * transformer keeps one copy of each, in registration-time then id order.
	 */
	public List<Device> getListOfDevicesByRegistrationDate() {
		try {
			@SuppressWarnings("unchecked")
			List<Device> devices = 
				getHibernateTemplate().find(DEVICE_BY_REGDATE);
			return DistinctRootEntityResultTransformer.INSTANCE.transformList(devices);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}
}
