/*
 * Immutable holder of four timestamps counted in whole seconds. toString multiplies each by 1000
 * to build a millisecond Date.
 */
package com.dorroren.address;

import java.util.Date;

public final class ABTime {

	private final long cacheTime;
	private final long storeTime;
	private final long itemTime;
	private final long journalTime;
	
	public ABTime(long cacheTime, long storeTime, long itemTime, long journalTime) {
		this.cacheTime=cacheTime;
		this.storeTime=storeTime;
		this.itemTime=itemTime;
		this.journalTime=journalTime;
	}

	public long getCacheTime() {
		return cacheTime;
	}

	public long getStoreTime() {
		return storeTime;
	}

	public long getItemTime() {
		return itemTime;
	}

	@Override
	public String toString() {
		// journalTime is left out of this text, and the fields are joined with no separator
		// between them.
		return "storeTime="+new Date(storeTime * 1000)+"cacheTime="+new Date(cacheTime * 1000)+"itemTime="+new Date(itemTime * 1000);
	}

	public synchronized long getJournalTime() {
		return journalTime;
	}
	
	
}
