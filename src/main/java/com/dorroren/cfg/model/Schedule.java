package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * Class the defines the schedule for any action described in QueueEntry
 * records. If the Schedule record is not found to match the scheduleId,
 * the action will be submitted to process right away. Here is a usage
 * example; consider if one wanted to include this processing to the weekend
 * you will create multiple records with the same scheduleId that defines the
 * start and end time for the start of the weekend to the end of the weekend.
 * The QueueEntries will run when any of these scheduleId records
 * define that it should run.
 */
public class Schedule
{
	/** Unique database id of this record. */
	private long id;
	/**
	 * A unique identifier for this record that is one of possibly ones for this
	 * scheduleId. This is the unique entity that the QueueEntry can associate itself
	 * with to define when something will run.
	 */
	private String scheduleId = " ";
	/**
	 * The type of schedule that this is:
	 * <br>
	 * <ul>
	 * <li>0 - Weekly</li>
	 * <li>1 - Monthly</li>
	 * <li>2 - One-Time</li>
	 * <li>3 - (Reserved)</li>
	 * <li>4 - (Reserved)</li>
	 * </ul>
	 */
	private String type = "0";
	/** This value needs to be a 24 hour valid time, <code>hh:mm</code>. */
	private String startWhen = "00:00";
	/**
	 * Start time of this schedule's envelope encoded as a UNIX time stamp value, that is,
	 * the number of seconds since midnight January 1, 1970.
	 */
	private long startTime = 0;
	/**
	 * End of time of this schedule's envelope encoded as a UNIX time stamp value, that is,
	 * the number of seconds since midnight January 1, 1970.
	 */
	private long endTime = 0;
	/** If this schedule is of type 0, it can be any value from 0 to 6, otherwise it's ignored. */
	private String day = "0";
	/**
	 * Default "0". No constructor is declared, so every field starts at the default shown here.
	 */
	private String frequency = "0";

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
        // Stored as a text code from "0" to "4", not as a number.
        this.type = DAOUtils.safeSet(type, 8);
    }

	/**
     * @return the startWhen
     */
    public String getStartWhen()
    {
        return DAOUtils.safeGet(startWhen);
    }

	/**
     * @param startWhen the startWhen to set
     */
    public void setStartWhen(String startWhen)
    {
        // hh:mm is exactly five characters, for example "07:30", which matches the 5 passed to
        // safeSet.
        this.startWhen = DAOUtils.safeSet(startWhen, 5);
    }

	/**
     * @return the startTime
     */
    public long getStartTime()
    {
        return startTime;
    }

	/**
     * @param startTime the startTime to set
     */
    public void setStartTime(long startTime)
    {
        // Seconds, not milliseconds. For example, a one-hour envelope has endTime - startTime =
        // 3600.
        this.startTime = startTime;
    }

	/**
     * @return the endTime
     */
    public long getEndTime()
    {
        return endTime;
    }

	/**
     * @param endTime the endTime to set
     */
    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

	/**
     * @return the day
     */
    public String getDay()
    {
        return DAOUtils.safeGet(day);
    }

	/**
     * @param day the day to set
     */
    public void setDay(String day)
    {
        // Only used when type is "0" (weekly), where it holds "0" to "6".
        this.day = DAOUtils.safeSet(day, 2);
    }

	/**
     * @return the frequency
     */
    public String getFrequency()
    {
        return DAOUtils.safeGet(frequency);
    }

	/**
     * @param frequency the frequency to set
     */
    public void setFrequency(String frequency)
    {
        this.frequency = DAOUtils.safeSet(frequency, 16);
    }

	/**
	 * Fields print in a different order from their declarations: ScheduleId comes right after id,
	 * and the times come last.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("[");
		sb.append("id=");
		sb.append(getId());
		sb.append(",");
		sb.append("ScheduleId=");
		sb.append(getScheduleId());
		sb.append(",");
		sb.append("Type=");
		sb.append(getType());
		sb.append(",");
		sb.append("Day=");
		sb.append(getDay());
		sb.append(",");
		sb.append("StartWhen=");
		sb.append(getStartWhen());
		sb.append(",");
		sb.append("Frequency=");
		sb.append(getFrequency());
		sb.append(",");
		sb.append("StartTime=");
		sb.append(getStartTime());
		sb.append(",");
		sb.append("EndTime=");
		sb.append(getEndTime());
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
        this.scheduleId = DAOUtils.safeSet(scheduleId, 96);
    }
}
