/*
 * Holds the settings for one database migration run: the message, configuration, root and optional
 * output database connections, mail settings, a working directory, GUI and exit flags, a stats
 * interval, a storage type and a bridge object. The constructor fills the core values, and setters
 * may replace any of them later. toASConfig turns the message database, the configuration
 * database, the mail settings and the storage type into an ASConfig, and toString calls it. Every
 * field is volatile, so each read sees the latest write from any thread, but nothing makes a group
 * of fields change together.
 */
package com.dorroren.management.db.migrate.core;

import com.dorroren.utils.SMTPParams;
import com.pelvidex.cfg.ASConfig;

public class MigrationParameters {
	private volatile DatabaseConfiguration messageDB;
	private volatile DatabaseConfiguration configurationDB;
	private volatile SMTPParams mailing;
	private volatile DatabaseConfiguration rootConfiguration;
	private volatile DatabaseConfiguration outputMessageDB;
	private volatile String directory;
	private volatile boolean dataStoreOnly = false;
	public boolean isDataStoreOnly() {
		return dataStoreOnly;
	}

	public void setDataStoreOnly(boolean dataStoreOnly) {
		this.dataStoreOnly = dataStoreOnly;
	}
		

	private volatile boolean useGUI = false;
	private volatile boolean exitAutomaticallyIfZeroMigrated = false;
	/**
	 * Marked transient, so Java serialization would skip it, and the constructor never sets it, so
	 * it stays null until setBridge is called.
	 */
	private transient volatile IMigrationBridge bridge;

	public boolean isExitAutomaticallyIfZeroMigrated() {
		return exitAutomaticallyIfZeroMigrated;
	}

	public void setExitAutomaticallyIfZeroMigrated(
			boolean exitAutomaticallyIfZeroMigrated) {
		this.exitAutomaticallyIfZeroMigrated = exitAutomaticallyIfZeroMigrated;
	}

	/**
	 * The constructor always overwrites this default of 30.
	 */
	private volatile long statsInterval = 30;
	private volatile String storageType;

	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}

	public long getStatsInterval() {
		return statsInterval;
	}

	public void setStatsInterval(long statsInterval) {
		this.statsInterval = statsInterval;
	}

	public boolean isUseGUI() {
		return useGUI;
	}

	public void setUseGUI(boolean useGUI) {
		this.useGUI = useGUI;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * storageType, outputMessageDB and bridge start as null, and dataStoreOnly and
	 * exitAutomaticallyIfZeroMigrated start as false.
	 */
	public MigrationParameters(DatabaseConfiguration messageDB,
			DatabaseConfiguration configurationDB,
			DatabaseConfiguration rootConfiguration, 
			SMTPParams mailing, String directory, boolean useGUI,
			long statsInterval) {

		this.messageDB = messageDB;
		this.rootConfiguration = rootConfiguration;
		this.configurationDB = configurationDB;
		this.mailing = mailing;
		this.directory = directory;
		this.useGUI = useGUI;
		this.statsInterval = statsInterval;
	}

	public IMigrationBridge getBridge() {
		return bridge;
	}

	public void setBridge(IMigrationBridge bridge) {
		this.bridge = bridge;
	}

	public DatabaseConfiguration getMessageDB() {
		return messageDB;
	}

	public DatabaseConfiguration getConfigurationDB() {
		return configurationDB;
	}

	public void setConfigurationDB(DatabaseConfiguration configurationDB) {
		this.configurationDB = configurationDB;
	}


	public SMTPParams getMailing() {
		return mailing;
	}

	public void setMailing(SMTPParams mailing) {
		this.mailing = mailing;
	}

	public DatabaseConfiguration getRootConfiguration() {
		return rootConfiguration;
	}
	
	

	/**
	 * Because this calls toASConfig, it throws a NullPointerException unless messageDB,
	 * configurationDB and mailing are all set.
	 */
	@Override
	public String toString() {
		return "MigrationParameters [isExitAutomaticallyIfZeroMigrated()="
				+ isExitAutomaticallyIfZeroMigrated() + ", getStorageType()="
				+ getStorageType() + ", getStatsInterval()="
				+ getStatsInterval() + ", isUseGUI()=" + isUseGUI()
				+ ", getDirectory()=" + getDirectory() + ", getBridge()="
				+ getBridge() + ", getMessageDB()=" + getMessageDB()
				+ ", getConfigurationDB()=" + getConfigurationDB()
				+ ", getMailing()=" + getMailing() + ", getRootConfiguration()="
				+ getRootConfiguration() + ", toASConfig()=" + toASConfig()
				+ "]";
	}

	public void setRootConfiguration(DatabaseConfiguration rootConfiguration) {
		this.rootConfiguration = rootConfiguration;
	}

	public void setMessageDB(DatabaseConfiguration messageDB) {
		this.messageDB = messageDB;
	}
	
	
	/**
	 * Builds a new ASConfig on each call, with every init flag set to true and error mailing
	 * turned off. It needs messageDB, configurationDB and mailing to be non-null, while a null
	 * storageType is simply passed through.
	 */
	public ASConfig toASConfig() {
		ASConfig config = new ASConfig();
		
		// Each volatile field is read once into a local, so a setter running at the same time
		// cannot mix fields from two different objects into one config.
		DatabaseConfiguration messageDBConfig=messageDB;
		DatabaseConfiguration conf=configurationDB;
		SMTPParams mail=mailing;
		
		config.setInitConfDB(true);
		config.setInitDone(true);
		config.setInitEnterpriseDB(true);
		config.setInitEmbeddedDB(true);
		config.setMailErrors(false);
		config.setInitNotify(true);
		
		
		config.setConfDBDriver(conf.getDriverClass());
		config.setConfDBPass(conf.getDbpassword());
		config.setConfDBURL(conf.getDburl());
		config.setConfDBUser(conf.getDbuser());
		// The DB fields come from messageDB, not from getOutputMessageDB.
		config.setDBDriver(messageDBConfig.getDriverClass());
		config.setDBPass(messageDBConfig.getDbpassword());
		config.setDBURL(messageDBConfig.getDburl());
		config.setStorageType(storageType);
		config.setDBUser(messageDBConfig.getDbuser());
		
		config.setMailFrom(mail.getFrom());
		config.setMailTo(mail.getRecipients());
		config.setMailPassword(mail.getSmtpPassword());
		config.setMailServer(mail.getMailServer());
		config.setMailUser(mail.getSmtpUser());
			
		return config;
	}

	public DatabaseConfiguration getOutputMessageDB() {
		// Falls back to the message database while no output database is set. For example, after
		// setOutputMessageDB(null) this returns getMessageDB(), so input and output are the same
		// database.
		return outputMessageDB == null ? getMessageDB() : outputMessageDB;
	}

	public void setOutputMessageDB(DatabaseConfiguration outputMessageDB) {
		this.outputMessageDB = outputMessageDB;
	}

}
