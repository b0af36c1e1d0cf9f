package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * Definition for the property and it's value for the processor
 * being scheduled. If the channel property is found in the channel
 * definition along with this id, need to process the channel using
 * the parameters in this record.
 */
public class ScheduleOption
{
	/** Unique database id of this record. */
	private long id;
	/** The type of this option. */
	private String type = "0";
	/**
	 * Name of the processor property this option supplies. Its value is kept in propertyValue.
	 */
	private String propertyName = " ";
	/**
	 * Default is a single space. It is set through setPropertyValue, which passes 128.
	 */
	private String propertyValue = " ";
	/** The same as the 'ScheduleId' of the Schedule record to which this corresponds. */
	private String scheduleId = " ";

	/**
	 * Leaves id 0, type "0" and the other strings as a single space.
	 */
	public ScheduleOption()
	{
		// Empty constructor;
	}

	public ScheduleOption(String scheId, String prmType, String pn, String pv)
	{
		setScheduleId(scheId);
		setType(prmType);
		setPropertyName(pn);
		setPropertyValue(pv);
	}

	/**
     * @return the id
     */
    public long getId()
    {
        return id;
    }

	/**
     * @param id the id to set
     */
    public void setId(long id)
    {
        this.id = id;
    }

	/**
     * @return the type
     */
    public String getType()
    {
        return DAOUtils.safeGet(type);
    }

	/**
     * @param type the type to set
     */
    public void setType(String type)
    {
        this.type = DAOUtils.safeSet(type, 8);
    }

	/**
     * @return the propertyName
     */
    public String getPropertyName()
    {
        return DAOUtils.safeGet(propertyName);
    }

	/**
     * @param propertyName the propertyName to set
     */
    public void setPropertyName(String propertyName)
    {
        this.propertyName = DAOUtils.safeSet(propertyName, 64);
    }

	/**
     * @return the propertyValue
     */
    public String getPropertyValue()
    {
        return DAOUtils.safeGet(propertyValue);
    }

	/**
     * @param propertyValue the propertyValue to set
     */
    public void setPropertyValue(String propertyValue)
    {
        this.propertyValue = DAOUtils.safeSet(propertyValue, 128);
    }

	/**
	 * type is not printed.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("[");
		sb.append("Id=");
		sb.append(getId());
		sb.append(",");
		sb.append("ScheduleId=");
		sb.append(getScheduleId());
		sb.append(",");
		sb.append("PropertyName=");
		sb.append(getPropertyName());
		sb.append(",");
		sb.append("PropertyValue=");
		sb.append(getPropertyValue());
		sb.append("]");
		return (sb.toString());
	}

	/**
     * @return the scheduleId
     */
    public String getScheduleId()
    {
        return DAOUtils.safeGet(scheduleId);
    }

	/**
     * @param scheduleId the scheduleId to set
     */
    public void setScheduleId(String scheduleId)
    {
        // Must hold the same text as the matching Schedule scheduleId. Both setters pass 96, and
        // keeping those bounds equal keeps the two ids comparable.
        this.scheduleId = DAOUtils.safeSet(scheduleId,96);
    }
}
