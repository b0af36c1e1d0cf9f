package com.dorroren.caching;

import com.dorroren.dao.social.Recipient;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.map.LRUMap;
import com.dorroren.message.dao.MessageStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

/**
 * Static LRU cache from getKey strings to persisted Recipient rows. Misses are resolved against
 * the DB while holding one global URI lock.
 */
public class RecipientPropertyCache 
{

	private static final String GLOBAL_RECIP_LOCK = "cache://recipient://";

	/**
	 * Read once at class load from "cache.recipients", with 5000 used when the setting is absent.
	 */
	private static final int MAX_RECIPIENTS_CACHE = EngineGlobals.getMiscInt("cache.recipients", 5000);
	
	// Cache for recipients is keyed off STRING(displayname//emailaddress//uuid)
	private final static Map<String,Recipient> values = Collections.synchronizedMap(new LRUMap(MAX_RECIPIENTS_CACHE)); 
	
	/**
	 * Returns a map from getKey of each input to its persisted Recipient. Hits are served without
	 * the lock. An empty set returns an empty map and never touches the session. With commit
	 * false, new rows are only flushed.
	 */
	public static Map<String,Recipient> getMapOfValues(Set<Recipient> propValues, boolean commit, Session hsession)
	{
		// Create a map for returns values
		Map<String,Recipient> valueMap = new HashMap<String,Recipient>( propValues.size() );
				
		// Recips not in cache at begining, just to speed up that
		// final section
		List<Recipient> valuesNotInCache = new ArrayList<Recipient>();

		// First map all items in the cache but also note any items not in cache it adds to valuesNotInCache
		for ( Recipient dummyRecipient : propValues )
		{
			// For example, display "D", mail "m" and uuid "u" give the key "D//m//u".
			String valueKey = getKey( dummyRecipient );
			
			Recipient value = values.get( valueKey );
			
			if ( value != null )	{
				valueMap.put( valueKey, value );
			}
			else {
				valuesNotInCache.add( dummyRecipient );
			}
		}
		
		// Not all objects are in cache, so we are going to assume this has happened because 
		// other requests havn't yet got to a stage of adding their objects to cache.
		// So we need a lock to prevent the same recipient being inserted twice becuase the
		// whole process takes too long
		if ( ! valuesNotInCache.isEmpty() ) {
			boolean getLock = false;
			try {
				// Wait up to 2 mins for the lock; a lock older than 2 mins 10 seconds is treated as stale
				getLock = URILock.reserveURIWithRetry(GLOBAL_RECIP_LOCK, 120000, true, 130000l);
				getOrCreateValueFromDB(hsession, valuesNotInCache, valueMap, commit);
			} catch (InterruptedException e) {
				// Restores the interrupt flag. The recipients that were not cached are then left
				// out of the returned map.
				Thread.currentThread().interrupt();
			} finally { 
				// Releases only a lock this call reserved, so another thread's reservation is
				// never removed.
				if ( getLock )
					URILock.releaseURI(GLOBAL_RECIP_LOCK);
			}
		}
		
		return valueMap;
	}
	
	public static Map<String,Recipient> getMapOfValues(Set<Recipient> propValues, Session hsession)
	{
		return getMapOfValues(propValues, true, hsession);
	}
	
	public static String getKey( Recipient dummyRecipient)
	{
		StringBuilder sb = new StringBuilder(dummyRecipient.getRecipientDisplay());
		sb.append("//").append(dummyRecipient.getRecipientMail()).append("//").append(dummyRecipient.getUuid());
		return sb.toString();
	}
	
	/**
	 * Existing rows go straight into both maps. New rows reach the shared cache only after the
	 * commit or flush below.
	 */
	private static void getOrCreateValueFromDB(Session hsession, List<Recipient> recipientNotInCache, Map<String,Recipient> valueMap, boolean commit)
	{
		Map<String,Recipient> tempMap = new HashMap<String,Recipient>();
		
		boolean newObject = false;
		
		for ( Recipient dummyRecipient : recipientNotInCache )
		{
			String valueKey = getKey( dummyRecipient );
			
			Recipient value = MessageStore.getInstance().recipient(hsession).getFirstRecipientbyMailDisplayUUID( dummyRecipient.getRecipientMail(), dummyRecipient.getRecipientDisplay(), dummyRecipient.getUuid() );

			if ( value == null ) {
				value = dummyRecipient;
				hsession.save(value);
				Object x = hsession.save(value);
				value.setRecipientID((Long)x);
				newObject = true;
				// Push it in to a tempory map that will be written to engine cache
				// after commiting.  Has to be written afterwards, incase commit fails.
				tempMap.put( valueKey, value );
			}
			else {
				values.put(valueKey, value);
				valueMap.put( valueKey, value );
			}
		}
		
		// The commit ends the caller's transaction, so a new one is begun to leave the session
		// usable.
		if ( newObject && commit ) {
			hsession.getTransaction().commit();
			hsession.beginTransaction();
		}
		else
			hsession.flush();
		
		// Now add this temp map to the real cache, and also to the return map
		// Only want to add it to autorativive cache here after it has been commited
		// as its important that what is cached in memory matches what is in DB
		Set<Map.Entry<String,Recipient>> set = tempMap.entrySet();
		for (Map.Entry<String,Recipient> entry : set )
			values.put( entry.getKey(), entry.getValue() );
		valueMap.putAll(tempMap);
			
	}

	public static void clearCaches() {
		values.clear();
	}
	
}
