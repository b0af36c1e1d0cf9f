package com.dorroren.caching;

import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.map.LRUMap;
import com.dorroren.message.dao.MessageStore;

import java.util.Collections;
import java.util.Map;

import org.hibernate.Session;

/**
 * LRU cache of UUIDMapping by uuid. A per-uuid URI lock guards the DB lookup or insert, so
 * concurrent callers do not create the same mapping twice.
 */
public class UUIDCache 
{
	private static final int MAX_UUID_CACHE = EngineGlobals.getMiscInt("cache.uuids", 8000);
	
	private final static Map<String,UUIDMapping> uuids = Collections.synchronizedMap(new LRUMap(MAX_UUID_CACHE)); 

	/**
	 * Get the UUIDMapping for uuidp from the cache, otherwise fetch it from
	 * the DB or create it.
	 * @param uuidp
	 * @return UUIDMapping for this uuid, or null if interrupted while waiting for the lock.
	 */
	public static UUIDMapping getOrFetchOrCreateUUIDMapping(String uuidp, short state, boolean commit,Session hsession)
	{
		UUIDMapping uuidM = new UUIDMapping();
		uuidM.setUuid(uuidp);
				
		// The key is read back from the mapping rather than taken from uuidp, so it matches
		// whatever setUuid stores.
		String uuid = uuidM.getUuid();
		
		uuidM = uuids.get(uuid);
		
		if ( uuidM == null )
		{
			String lock = "cache://uuid:" + uuid;
			
			boolean getLock = false;
			try {
				// Waits up to 30 s. A lock older than 45 s is taken over as stale.
				getLock = URILock.reserveURIWithRetry(lock, 30000, true, 45000l);
				if ( ! getLock )
					throw new IllegalStateException("Cannot obtain urilock for cache");
				
				// Check cache again now we have the lock, as it probably got populated while we were getting the lock
				uuidM = uuids.get(uuid);
				if ( uuidM != null )
					return uuidM;					
				
				uuidM = getOrCreateFromDB( uuid, commit, hsession );
				
				// Cached only after getOrCreateFromDB has committed or flushed the row.
				uuids.put(uuid, uuidM);
				
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally { 
				if ( getLock ) URILock.releaseURI(lock);
			}
		}
		
		return uuidM;
	}
	
	public static UUIDMapping getOrFetchOrCreateUUIDMapping(String uuid, short state,Session hsession)
	{
		return getOrFetchOrCreateUUIDMapping(uuid, state, true, hsession);
	}
	
	private static UUIDMapping getOrCreateFromDB(String uuid, boolean commit,Session hsession)
	{
		UUIDMapping uuidM = MessageStore.getInstance().pooledItems(hsession).getFirstUUIDMapping(uuid);
		if ( uuidM == null ) {
			uuidM = new UUIDMapping();
			uuidM.setUuid(uuid);
			hsession.save(uuidM);
			// Committing ends the caller's transaction, so a new one is begun. Without commit the
			// insert is only flushed.
			if ( commit ) {
				hsession.getTransaction().commit();
				hsession.beginTransaction();
			}
			else
				hsession.flush();
		}
		return uuidM;
	}
	
	public static void clearCaches() {
		uuids.clear();
	}
	
}
