/*
 * Serializable settings for a migration: whether one is in progress, whether a searching server is
 * enabled and of which type, and whether to send mail on completion to a given list.
 */
package com.dorroren.model.indexing;

import java.io.Serializable;

public class MigrationControlData implements Serializable {

	private static final long serialVersionUID = 71274868723467L;
	
	/**
	 * With these defaults, a new instance has all flags off, server type lucene and an empty mail
	 * list.
	 */
	private boolean migrationInProgress = false;  
	private boolean searchingServerEnabled = false;
	private boolean mailWhenCompleteEnabled = false;
	private String searchingServerType = "lucene";
	private String mailWhenCompleteList = "";
	
	
	public MigrationControlData() {
	}
	
	/**
	 * Assigns through the setters, so a subclass overriding them also changes construction. Null
	 * strings replace the defaults rather than keeping them.
	 */
	public MigrationControlData(boolean migrationInProgress, boolean searchingServerEnabled,
			boolean mailWhenCompletedEnabled, String searchingServerType,
			String mailWhenCompleteList) {
		super();
		this.setMigrationInProgress(migrationInProgress);
		this.setSearchingServerEnabled(searchingServerEnabled);
		this.setMailWhenCompleteEnabled(mailWhenCompletedEnabled);
		this.setSearchingServerType(searchingServerType);
		this.setMailWhenCompleteList(mailWhenCompleteList);
	}
	public boolean isMigrationInProgress() {
		return migrationInProgress;
	}
	public void setMigrationInProgress(boolean migrationInProgress) {
		this.migrationInProgress = migrationInProgress;
	}
	public boolean isSearchingServerEnabled() {
		return searchingServerEnabled;
	}
	public void setSearchingServerEnabled(boolean searchingServerEnabled) {
		this.searchingServerEnabled = searchingServerEnabled;
	}
	public boolean isMailWhenCompleteEnabled() {
		return mailWhenCompleteEnabled;
	}
	public void setMailWhenCompleteEnabled(boolean mailWhenCompleteEnabled) {
		this.mailWhenCompleteEnabled = mailWhenCompleteEnabled;
	}
	public String getSearchingServerType() {
		return searchingServerType;
	}
	public void setSearchingServerType(String searchingServerType) {
		this.searchingServerType = searchingServerType;
	}
	public String getMailWhenCompleteList() {
		return mailWhenCompleteList;
	}
	public void setMailWhenCompleteList(String mailWhenCompleteList) {
		this.mailWhenCompleteList = mailWhenCompleteList;
	}

	/**
	 * Static accessor returning the serialization version constant; it does not depend on any
	 * instance state.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	
}
