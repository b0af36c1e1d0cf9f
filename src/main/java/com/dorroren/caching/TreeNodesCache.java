package com.dorroren.caching;

import com.dorroren.dao.RTNFolder;
import com.dorroren.dao.RTNMessage;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.map.LRUMap;

import java.util.Collections;
import java.util.Map;

/**
 * Two independent static LRU caches for folders and messages, keyed by node key. Each single call
 * is synchronized, but a get followed by a put is not atomic.
 */
public class TreeNodesCache 
{
	
	/**
	 * Both sizes are read once at class load, with 256 used when the setting is absent.
	 */
	private static final int MAX_MESSAGE_CACHE = EngineGlobals.getMiscInt("cache.messages", 256);
	private static final int MAX_FOLDERS_CACHE = EngineGlobals.getMiscInt("cache.folders", 256);
	
	private final static Map<String,RTNFolder> folders = Collections.synchronizedMap( new LRUMap(MAX_FOLDERS_CACHE) ); 
	private final static Map<String,RTNMessage> message = Collections.synchronizedMap( new LRUMap(MAX_MESSAGE_CACHE) ); 
	
	/**
	 * Add folder object to the cache
	 * @param nodeKey
	 * @param myFolder
	 */
	public static void addFolderToCache( String nodeKey, RTNFolder myFolder) 
	{
		folders.put(nodeKey, myFolder);
	}
	/**
	 * Add Message object to the cache
	 * @param nodeKey
	 * @param myMessage
	 */
	public static void addMessageToCache( String nodeKey, RTNMessage myMessage) 
	{
		message.put(nodeKey, myMessage);
	}
	
	/**
	 * Get the folder object identified by 
	 * folderKey.
	 * @return null if folder isn't in the Cache.
	 */
	public static RTNFolder getFolder( String folderKey ) 
	{
		return folders.get(folderKey);
	}
	
	/**
	 * Get the RTNMessage object for the message identified by 
	 * messageKey.
	 * @return null if message isn't in the Cache.
	 */
	public static RTNMessage getMessage( String messageKey ) 
	{
		return message.get(messageKey);
	}
	
	/**
	 * Clear all the caches of all data.
	 */
	public static void clearCaches() 
	{
		folders.clear();
		message.clear();
	}

	/**
	 * Remove an RTNMessage from cache for this key (node).
	 * @param nodeKey
	 */
	public static void removeMessage(String nodeKey) {
		message.remove(nodeKey);
	}
	
	/**
	 * Remove an RTNFolder from the cache for this key (node).
	 * @param nodeKey
	 */
	public static void removeFolder(String nodeKey) {
		folders.remove(nodeKey);
	}
	
}
