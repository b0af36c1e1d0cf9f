package com.dorroren.cfg.model;

import com.dorroren.cfg.model.enumerator.MessagingSystemTypes;
import com.dorroren.dao.DAOUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Defines the relationship between Post Office and the multiple
 * ancillary modules part of a GroupWise system.
 */
public class ModuleBase
{
	/**
	 * Stays 0 until setId is called; nothing in this class assigns it.
	 */
	private long id;
	/**
	 * Enumeration of the valid module types.
	 */
	public enum ModuleTypes
	{
		/** The type of collection system */
		collectionSystem
	}
	private String friendlyName = " ";
	/** The module type value, see ModuleTypes.collectionSystem.ordinal() */
	private int moduleType = ModuleTypes.collectionSystem.ordinal();
	/** 
	 * The module SubType, the ordinal of a MessagingSystemTypes value
	 */
	private int moduleSubType = 0;
	/**
	 * The unique identifier for the GroupWise POA that of the application instance this
	 * GroupWise POA operates with.
	 */
	private String applicationInstance = " ";
	/**
	 * Version of the module.
	 */
	private int moduleVersion = 0;
	/**
	 * Plain int with no validation; any value passed to setExposed is kept.
	 */
	private int exposed = 0;
	/** 
	 * The time when the module was installed.
	 */
	private long installDate = 0;
	/**
	 * The current state of configured, that is, 0 for not configured any other value
	 * indicates that the module is configured.
	 */
	private int configured = 0;
	/**
	 * Null until setOptions or the first addOption, so getOptions can return null.
	 */
	private Set<ModuleOption> options;

	/**
	 * Leaves every field at its declared default: module type and subtype 0, options null.
	 */
	public ModuleBase()
	{
		// empty constructor
	}
	/**
	 * Normal constructor providing a class that defines this module.
	 * 
	 * @param mstyp the type of MessagingSystem to log. This is always collection system but this can define what type of collection or messaging system
	 * @param instance the application instance of the post office module being attached to
	 */
	public ModuleBase(MessagingSystemTypes mstyp, String instance)
	{
		super();
		// Type and subtype are stored as enum ordinals, so reordering or inserting constants in
		// ModuleTypes or MessagingSystemTypes changes the meaning of values already stored.
		setModuleType(ModuleTypes.collectionSystem.ordinal());
		// mstyp must not be null, since ordinal() is called on it directly.
		setModuleSubType(mstyp.ordinal());
		setApplicationInstance(instance);
	}
	/**
     * @return the moduleType
     */
    public int getModuleType()
    {
        return moduleType;
    }
	/**
     * @param moduleType the moduleType to set
     */
    public void setModuleType(int moduleType)
    {
        this.moduleType = moduleType;
    }
	/**
     * @return the moduleSubType
     */
    public int getModuleSubType()
    {
        return moduleSubType;
    }
	/**
     * @param moduleSubType the moduleSubType to set
     */
    public void setModuleSubType(int moduleSubType)
    {
        this.moduleSubType = moduleSubType;
    }
	/**
     * @return the applicationInstance
     */
    public String getApplicationInstance()
    {
        return DAOUtils.safeGet(applicationInstance);
    }
	/**
     * @param applicationInstance the applicationInstance to set
     */
    public void setApplicationInstance(String applicationInstance)
    {
        this.applicationInstance = DAOUtils.safeSet(applicationInstance, 64);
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
     * @return the installDate
     */
    public long getInstallDate()
    {
        return installDate;
    }
	/**
     * @param installDate the installDate to set
     */
    public void setInstallDate(long installDate)
    {
        this.installDate = installDate;
    }
	/**
     * @return the configured
     */
    public int getConfigured()
    {
        return configured;
    }
	/**
     * @param configured the configured to set
     */
    public void setConfigured(int configured)
    {
        this.configured = configured;
    }
	/**
     * @return the moduleVersion
     */
    public int getModuleVersion()
    {
        return moduleVersion;
    }
	/**
     * @param moduleVersion the moduleVersion to set
     */
    public void setModuleVersion(int moduleVersion)
    {
        this.moduleVersion = moduleVersion;
    }
	/**
     * @return the options
     */
    public Set<ModuleOption> getOptions()
    {
        return options;
    }
	/**
     * @param options the options to set
     */
    public void setOptions(Set<ModuleOption> options)
    {
        // Keeps the caller's set itself, not a copy, so later changes through either reference are
        // seen by both. The options' back-references are not set here.
        this.options = options;
    }
	public void addOption(ModuleOption prop)
    {
        // The set is created on first use. A HashSet uses ModuleOption's equals and hashCode,
        // which that class does not override, so only the same instance counts as a duplicate.
        if( getOptions() == null )
        {
            options = new HashSet<ModuleOption>();
        }
        // prop must not be null, because setModule is called on it right after it is added.
        getOptions().add(prop);
        // Points the option back at this module. An option already held by another module is not
        // removed from that module's set.
        prop.setModule(this);
    }
	/**
     * @return the friendlyName
     */
    public String getFriendlyName()
    {
        return DAOUtils.safeGet(friendlyName);
    }
	/**
     * @param friendlyName the friendlyName to set
     */
    public void setFriendlyName(String friendlyName)
    {
        this.friendlyName = DAOUtils.safeSet(friendlyName, 64);
    }
	/**
     * @return the exposed
     */
    public int getExposed()
    {
        return exposed;
    }
	/**
     * @param exposed the exposed to set
     */
    public void setExposed(int exposed)
    {
        this.exposed = exposed;
    }
	/* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Options are not printed, so ModuleOption.toString can include its module without
        // recursing back here.
        return "instance="+applicationInstance+
                        ",config="+configured+
                        ",expose="+exposed+
                        ",friendly="+friendlyName+
                        ",installDate="+installDate+
                        ",moduletype"+moduleType+
                        ",modulesubtype="+moduleSubType+
                        ",moduleversion="+moduleVersion;
    }
}
