package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * Entity representing a filter for incoming or outgoing
 * email messages.
 */
public class Profile
{
	/** Unique database id of this record. */
	private long id;
	/** User defined name for this profile. */
	private String profileId = " ";
	/**
	 * What type of profile this is, either 0 for inbound or 1 for outbound.
	 */
	private String type = "0";
	/** For outbound always blank, for inbound either BODY or HEADER. */
	private String category = " ";
	/**
	 * Filter operation being ran against the message. There is limited list of values, the top ten being:
	 * <ol>
	 * <li>CONTAINS</li>
	 * <li>GREATER THEN</li>
	 * <li>EQUAL</li>
	 * <li>LESS THEN</li>
	 * <li>GREATER THEN OR EQUAL TO</li>
	 * <li>LESS THEN AND NOT EQUAL</li>
	 * <li>PARTIALEW</li>
	 * <li>PARTIALSW</li>
	 * <li>LESS THEN OR EQUAL TO</li>
	 * <li>DOESNOTCONTAIN</li>
	 * </ol>
	 */
	private String operator = " ";
	/** If the 'category' of this entity is BODY then the string to search for otherwise a string representing an RFC allowed
	 * header name.
	 */
	private String phrase = " ";
	/**
	 * Order that these need to be executed in.
	 */
	private int orderNbr = 0;

	/**
	 * Leaves type "0", orderNbr 0 and the other strings as a single space.
	 */
	public Profile()
	{
		// Blank constructor
	}

	/**
	 * Constructor combining both types of profiles; inbound and outbound email filters.
	 * 
	 * @param pid the profile id
	 * @param prfType the profile type
	 * @param cat the category
	 * @param op the filter operator
	 * @param order the execution order
	 */
	public Profile(String pid, String prfType, String cat, String op, int order)
	{
		// phrase is not a constructor argument and stays a single space until setPhrase is called.
		setProfileId(pid);
		// type is text holding "0" for inbound or "1" for outbound, not an int.
		setType(prfType);
		setCategory(cat);
		setOperator(op);
		setOrderNbr(order);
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
        this.type = DAOUtils.safeSet(type, 12);
    }

	/**
     * @return the category
     */
    public String getCategory()
    {
        return DAOUtils.safeGet(category);
    }

	/**
     * @param category the category to set
     */
    public void setCategory(String category)
    {
        this.category = DAOUtils.safeSet(category, 48);
    }

	/**
     * @return the operator
     */
    public String getOperator()
    {
        return DAOUtils.safeGet(operator);
    }

	/**
     * @param operator the operator to set
     */
    public void setOperator(String operator)
    {
        this.operator = DAOUtils.safeSet(operator, 48);
    }

	/**
     * @return the phrase
     */
    public String getPhrase()
    {
        return DAOUtils.safeGet(phrase);
    }

	/**
     * @param phrase the phrase to set
     */
    public void setPhrase(String phrase)
    {
        this.phrase = DAOUtils.safeSet(phrase, 128);
    }

	/**
     * @return the order
     */
    public int getOrderNbr()
    {
        return orderNbr;
    }

	/**
     * @param order the order to set
     */
    public void setOrderNbr(int order)
    {
        this.orderNbr = order;
    }

	/**
	 * Every field is read through its getter, so the string fields appear as DAOUtils.safeGet
	 * returns them.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("[");
		sb.append("Id=");
		sb.append(getId());
		sb.append(",");
		sb.append("ProfileId=");
		sb.append(getProfileId());
		sb.append(",");
		sb.append("Type=");
		sb.append(getType());
		sb.append(",");
		sb.append("Category=");
		sb.append(getCategory());
		sb.append(",");
		sb.append("Operator=");
		sb.append(getOperator());
		sb.append(",");
		sb.append("Phrase=");
		sb.append(getPhrase());
		sb.append(",");
		sb.append("Order=");
		sb.append(getOrderNbr());
		sb.append("]");
		return (sb.toString());
	}

    public String getProfileId()
    {
        return DAOUtils.safeGet(profileId);
    }

    public void setProfileId(String profileId)
    {
        this.profileId = DAOUtils.safeSet(profileId,96);
    }
}
