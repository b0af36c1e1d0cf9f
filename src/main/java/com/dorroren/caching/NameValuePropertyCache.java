package com.dorroren.caching;

import com.dorroren.dao.social.Name;
import com.dorroren.dao.social.Value;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.map.LRUMap;
import com.dorroren.message.dao.MessageStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

/**
 * Retrieves names and values (for storage in DB and retrieval from DB).
 *          Helps facilitates reading MessageItems from the DB quickly using the cache, rather than hitting the database.
 * 
 */
public class NameValuePropertyCache
{
    /**
     * A single lock covers every value load and create, so calls for different values wait on each
     * other.
     */
    private static final String GLOBAL_VALUE_LOCK = "cache://value://";
    /**
     * Both sizes are read once, when the class loads; the defaults are 512 names and 1000 values.
     */
    private static final int MAX_NAMES_CACHE = EngineGlobals.getMiscInt("cache.names", 512);
    private static final int MAX_VALUES_CACHE = EngineGlobals.getMiscInt("cache.values", 1000);

    /**
     * Single calls on these maps are synchronized. The check-then-put sequences below rely on the
     * URI locks instead.
     */
    private static final Map<String, Name> names = Collections.synchronizedMap(new LRUMap(MAX_NAMES_CACHE));
    private static final Map<String, Value> values = Collections.synchronizedMap(new LRUMap(MAX_VALUES_CACHE));

    /**
     * Largely intended for private use. Retrieves a Name object.
     * 
     * @param propertyName Name of the property to retrieve
     * @param commit true to commit a newly created name to the DB, false to only flush it.
     * @return the {@link Name} object found in the DB, cache, or created new.
     */
    public static Name getName(final String propertyName, final boolean commit, final Session hsession)
    {
        Name name = new Name();
        name.setName(propertyName);
        // Uses the name as Name stores it, so cache keys match what setName keeps.
        final String propName = name.getName();
        name = names.get(propName);
        if (name == null)
        {
            final String lock = "cache://name:" + propName;
            boolean getLock = false;
            try
            {
                getLock = URILock.reserveURIWithRetry(lock, 30000L, true, 45000L);
                if (getLock)
                {
                    // Checked again under the lock, because another thread may have loaded or
                    // created the name while this one waited.
                    name = names.get(propName);
                    if (name == null)
                    {
                        name = getOrCreateNameFromDB(propName, commit, hsession);
                        names.put(propName, name);
                    }
                }
                else
                {
                    // Thrown inside the try with getLock false, so the finally does not release a
                    // lock it never held.
                    throw new IllegalStateException("Cannot obtain urilock for cache");
                }
            }
            catch (final InterruptedException e)
            {
                // The interrupt flag is restored and null is returned.
                Thread.currentThread().interrupt();
            }
            finally
            {
                if (getLock)
                {
                    URILock.releaseURI(lock);
                }
            }
        }
        return name;
    }

    /**
     * Retrieves a Name object.
     * 
     * @param propName Name of the property to retrieve
     * @return the {@link Name} object found in the DB, cache, or created new.
     */
    public static Name getName(final String propName, final Session hsession)
    {
        return getName(propName, true, hsession);
    }

    private static Name getOrCreateNameFromDB(final String propName, final boolean commit, final Session hsession)
    {
        Name name = MessageStore.getInstance().pooledItems(hsession).getFirstPropertyName(propName);

        if (name == null)
        {
            name = new Name();
            name.setName(propName);
            // A new Name is only saved when no row with this name exists.
            hsession.save(name);
            if (commit)
            {
                hsession.getTransaction().commit();
                // Opens a new transaction, so the caller's session still has one after the commit.
                hsession.beginTransaction();
            }
            else
            {
                // Without commit, the insert is written but stays in the caller's transaction.
                hsession.flush();
            }
        }
        return name;
    }

    /**
     * Retrieves the Value objects for the given keys from the cache, loading
     * or creating the missing ones in the DB under a global lock.
     * 
     * @param propValues Set of value objects to retrieve
     * @param commit true to commit to the Database
     * @return A Map of Value objects that were in the cache or pulled from DB
     */
    public static Map<String, Value> getMapOfValues(final Set<String> propValues, final boolean commit, final Session hsession)
    {
        // First check the Values cache
        final Map<String, Value> valueMap = new HashMap<String, Value>(propValues.size());

        // Items not in cache
        final Set<String> valuesNotInCache = new HashSet<String>();

        for (final String valueKey : propValues)
        {
            Value value = values.get(valueKey);
            if (value != null)
            {
                valueMap.put(valueKey, value);
            }
            else
            {
                valuesNotInCache.add(valueKey);
            }
        }

        // Now let's see if we've got any items that must be pulled from the DB
        if (!valuesNotInCache.isEmpty())
        {           
            boolean getLock = false;
            try 
            {
                // Reserved only when at least one value missed the cache.
                getLock = URILock.reserveURIWithRetry(GLOBAL_VALUE_LOCK, 120000L, true, 130000L);
                if (!getLock)
                {
                    throw new IllegalStateException("Cannot obtain urilock for cache");
                }
                getOrCreateValueFromDB(hsession, commit, valuesNotInCache, valueMap);
            } 
            catch (final InterruptedException e)
            {
                // After an interrupt, the returned map holds only the values found in the cache.
                Thread.currentThread().interrupt();
            }
            finally
            {
                if (getLock)
                {
                    URILock.releaseURI(GLOBAL_VALUE_LOCK);
                }
            }
        }
        return valueMap;
    }

    public static Map<String, Value> getMapOfValues(final Set<String> propValues, final Session hsession)
    {
        return getMapOfValues(propValues, true, hsession);
    }

    private static void getOrCreateValueFromDB(final Session hsession, final boolean commit, final Set<String> valuesNotInCache, final Map<String, Value> valueMap)
    {
        final Map<String, Value> tempMap = new HashMap<String, Value>();
        for (final String valueKey : valuesNotInCache)
        {
            // another thread may have cached it in the meantime
            final Value cached = values.get(valueKey);
            if (cached != null)
            {
                valueMap.put(valueKey, cached);
                continue;
            }
            Value value = MessageStore.getInstance().pooledItems(hsession).getFirstPropertyValue(valueKey);

            if (value == null)
            {
                value = new Value();
                value.setValue(valueKey);
                hsession.save(value);
                // New values stay out of the shared cache until the commit or flush below
                // succeeds. If that throws, no unwritten Value is cached.
                tempMap.put(valueKey, value);
            }
            else
            {
                // Rows that already exist are cached at once.
                values.put(valueKey, value);
                valueMap.put(valueKey, value);
            }
        }
        final Set<Map.Entry<String, Value>> set = tempMap.entrySet();
        // Commits or flushes only when something new was saved.
        if (!tempMap.isEmpty())
        {
            if (commit)
            {
                hsession.getTransaction().commit();
                hsession.beginTransaction();
            }
            else
            {
                hsession.flush();
            }
        }
        for (final Map.Entry<String, Value> entry : set)
        {
            values.put(entry.getKey(), entry.getValue());
        }
        valueMap.putAll(tempMap);
    }

    /**
     * Totally clear all caches related to names and values.
     */
    public static void clearCaches()
    {
        names.clear();
        values.clear();
    }

}
