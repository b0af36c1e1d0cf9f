package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * Defines the relationship between a Module and the options (group/property)
 * for each of these modules.
 */
public class ModuleOption
{
	/** Unique database id of the module option group record. */
	private long id;
	/** The 'category' is to group like options together. For example it could be 'GroupWise POA' or 'Citrix Char' */
	private String category = " ";
	/**
	 * The 'category' of the group this is part of for tiered configuration. This could be 'SELENIUM' and the 'category' would be
	 * the browser type.
	 */
	private String subCategory = " ";
	/**
	 * The 'group name' is used in conjunction with the 'type' to reuse the same set of options (property) for different
	 * instances or types of systems.
	 */
	private String group = " ";
	/** The type storage and usage is dependent on the usage of either 'group' of option the name in use. */
	private String type = " ";
	/** Name of the configuration property setting. Then value is provided with the 'propertyValue'. */
	private String propertyName = " ";
	/** Value of the configuration property. */
	private String propertyValue = " ";
	/** An order value used to sort list of properties. */
	private int propertyOrder;

	// ---------------------------------------------------------------------------------
	// real objects

	/**
	 * Foreign constraint on this entity. See the getter of the same name for a more detailed description.
	 * 
	 * @see ModuleOption#getModule()
	 */
	private ModuleBase module;

	/**
	 * Leaves every string as a single space, propertyOrder 0 and module null.
	 */
	public ModuleOption()
	{
		
	}

	/**
	 * propertyOrder and module are not arguments. Set them with setPropertyOrder and
	 * ModuleBase.addOption.
	 */
	public ModuleOption(String cat, String subcat, String grp, String type,
	                    String name, String value)
	{
		super();
		setCategory(cat);
		setSubCategory(subcat);
		setGroup(grp);
		setType(type);
		setPropertyName(name);
		setPropertyValue(value);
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
        return propertyValue;
    }

    /**
     * @param propertyValue the propertyValue to set
     */
    public void setPropertyValue(String propertyValue)
    {
        // propertyValue and group pass 255 to safeSet, while the name-like fields pass 64.
        this.propertyValue = DAOUtils.safeSet(propertyValue, 255);
    }

    /**
     * @return the propertyOrder
     */
    public int getPropertyOrder()
    {
        return propertyOrder;
    }

    /**
     * @param propertyOrder the propertyOrder to set
     */
    public void setPropertyOrder(int propertyOrder)
    {
        this.propertyOrder = propertyOrder;
    }

    /**
     * This is the constraint to the ModuleBase that owns this option.
     */
    public ModuleBase getModule()
    {
        return this.module;
    }

    /**
     * Sets only this side of the link and does not add the option to the module's set.
     * ModuleBase.addOption links both ways.
     */
    public void setModule(ModuleBase messagingSystem)
    {
        this.module = messagingSystem;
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
        this.category = DAOUtils.safeSet(category, 64);
    }

    /**
     * @return the subCategory
     */
    public String getSubCategory()
    {
        return DAOUtils.safeGet(subCategory);
    }

    /**
     * @param subCategory the subCategory to set
     */
    public void setSubCategory(String subCategory)
    {
        this.subCategory = DAOUtils.safeSet(subCategory, 64);
    }

    /**
     * @return the group
     */
    public String getGroup()
    {
        return DAOUtils.safeGet(group);
    }

    /**
     * @param group the group to set
     */
    public void setGroup(String group)
    {
        this.group = DAOUtils.safeSet(group, 255);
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
        this.type = DAOUtils.safeSet(type, 64);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // The initial capacity of 256 only avoids regrowth for typical output; longer text still
        // grows the builder.
        StringBuilder s = new StringBuilder(256);

        s.append("category=" + getCategory());
        s.append(",subcat=" + getSubCategory());
        s.append(",group=" + getGroup());
        s.append(",type=" + getType());
        s.append(",pn=" + getPropertyName());
        s.append(",pv=" + getPropertyValue());
        s.append(",po=" + getPropertyOrder());
        // module is null until linked. Printing it does not recurse, because ModuleBase.toString
        // leaves out its options.
        if( module != null )
        {
        	s.append(",module="+module);
        }
        return s.toString();
    }
}
