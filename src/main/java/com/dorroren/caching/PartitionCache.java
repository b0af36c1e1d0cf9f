package com.dorroren.caching;

import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.dao.Partition;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.message.dao.MessageStore;
import com.dorroren.utils.DateTimePeriod;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.Session;

/**
 *         Caches Partition persistent objects. Retrieves the
 *         Active Partition path from the database and holds onto it (forever).
 * 
 *         Ensures that there is only one instance (Singleton) of the
 *         PartitionCache per JVM that is shared among all engine threads.
 */
public class PartitionCache
{
    private static final MNLogger log = MNLoggerImpl.getMNLogger(PartitionCache.class);

    /**
     * Guarded by sync_obj. It holds only partitions whose begin time the lookups compare.
     */
    private final List<Partition> pList = new LinkedList<Partition>();
    private Partition newestPartition = null;
    private volatile boolean initialized = false;
    private final Object sync_obj = new Object();
    /**
     * Built with -1 for both ends. calculateCorrectPartition treats a begin time of -1 as "the
     * newest partition".
     */
    private final DateTimePeriod DTP_NOW = new DateTimePeriod(-1L, -1L);

    private static final PartitionCache m_instance = new PartitionCache();

    private PartitionCache()
    {
    }

    /**
     * Grabs the instance of this Singleton
     * 
     * @return The Cache singleton instance.
     */
    public static PartitionCache getInstance()
    {
        return m_instance;
    }

    /**
     * Replace the cached list of partitions with a copy of the specified list.
     * A side effect of this function is updating the newest
     * archive partition (the one with the latest begin time).
     * 
     * @param list is the list of partitions to set/update.
     */
    @SuppressWarnings("boxing")
    private void setPartitionList(final List<Partition> list)
    {
        synchronized (sync_obj)
        {
            // Cleared even when list is null. A null list leaves the cache empty, initialized
            // unchanged and newestPartition as before.
            pList.clear();
            if (list != null)
            {
                pList.addAll(list);
                // An empty list still counts as initialized.
                setInitialized(true);

                // Update the newest Partition of ALL
                long maxV = -1;
                Partition maxP = null;
                for (int i = 0; i < list.size(); i++)
                {
                    final Partition p = list.get(i);
                    final long d = p.getBeginTime();
                    // The strict comparison keeps the first partition among equal begin times. An
                    // empty list sets newestPartition to null.
                    if (d > maxV)
                    {
                        maxV = d;
                        maxP = p;
                    }
                }
                newestPartition = maxP;
            }
        }
    }

    /**
     * @param storageEngine the storage engine of the partitions to list.
     * @return The list of partitions from cache.
     */
    public List<Partition> getPartitionList(final String storageEngine)
    {
        synchronized (sync_obj)
        {
            if (!initialized)
            {
                initializeCache(storageEngine);
            }
            // A read-only view, not a copy, so later reloads show through it.
            final List<Partition> list = Collections.unmodifiableList(pList);
            return list;
        }
    }

    /**
     * Retrieves the active partitions of this server from the database.
     * 
     * @param storageEngine the storage engine; "null" means no partitions
     * @return the list of partitions, or null if none could be loaded
     * @throws RetainMessageDataAccessException if the configuration is not initialized
     */
    public List<Partition> loadListFromDB(final String storageEngine) throws RetainMessageDataAccessException
    {
        // Compares with the string "null"; a null reference throws NullPointerException.
        if(storageEngine.equals("null"))
        {
            return null;
        }

        final ASConfig cfg = this.getCfg();
        if (!cfg.isInitDone())
        {
            final String err = "PartitionCache.loadListFromDB";
            ErrorHandle.reportError(err, "Init not complete");
            throw new RetainMessageDataAccessException("Init not complete");
        }

        final Session hsession = HibernateUtil.getSessionFactory(cfg).getCurrentSession();

        boolean exception = false;
        List<Partition> list_r = null;
        try
        {
            hsession.beginTransaction();
            list_r = MessageStore.getInstance().partition(hsession).getActivePartitionByServerID(cfg.getServerID());
        }
        catch (final RuntimeException e)
        {
            final String where = "loadFromDB";
            ErrorHandle.reportError(where, e);
            exception = true;
        }
        finally
        {
            final HappyHibernate h = new HappyHibernate(hsession);
            h.closeHibernate(exception, false);

        }
        // Null when the engine is "null" or the query failed; failures are reported, not thrown.
        return list_r;
    }

    /**
     * Gets the ACTIVE Partition path from the cache. Returns the archive path if list
     * is empty or never set.
     * 
     * @param storageEngine the storage engine of the partition path.
     * @return The active partition path (as a string).
     */
    public String getActiveStoragePartitionPath(final String storageEngine)
    {
        // Falls back to the archive path when no partition matches or none could be loaded.
        return getPartition(DTP_NOW, storageEngine).getPath();
    }

    /**
     * 
     * @param period the period whose begin determines the partition
     * @return Returns the partition that we need to index/store the message to,
     *         will use the begin of the period to determine the partition
     */
    public Partition getPartition(final DateTimePeriod period, final String storageEngine)
    {
        Partition ourPartition = null;
        boolean validList = false;
        synchronized (sync_obj)
        {
            if (!initialized)
            {
                // A failed load leaves initialized false, so the next call tries the database
                // again.
                validList = initializeCache(storageEngine);
            }
            else
            {
                validList = true;
            }
            if (validList)
            {
                // cache is valid, so lets see if we can find a matching
                // partition
                if (pList.size() > 0)
                {
                    ourPartition = calculateCorrectPartition(period.getBeginAsTimeStamp(), storageEngine);
                }
            }

            // Default partition on the archive path
            if (ourPartition != null)
            {
                if (log.isTraceEnabled())
                {
                    log.trace("Partition Found: " + ourPartition);
                }
            }
            else
            {
                // A new default object is built on every call and never cached. Its begin time is
                // in seconds, for example 1700000000 for a clock of 1700000000000 ms.
                ourPartition = new Partition();
                ourPartition.setServerID(this.getCfg().getServerID());
                ourPartition.setBeginTime(System.currentTimeMillis() / 1000);
                ourPartition.setFriendlyName("default");
                ourPartition.setActive(false);
                ourPartition.setPath(this.getCfg().getArchivePath());
                if (log.isTraceEnabled())
                {
                    log.trace("Def Partition Path: " + ourPartition);
                }
            }
        } // synchronized
        return ourPartition;
    }

    /**
     * Picks the partition with the latest begin time not after the given
     * time; -1 means the newest partition.
     * 
     * @param beginTime the beginning time
     * @param storageEngine the storage engine of the partition
     * @return The partition appropriate for the storage engine and begin time (if any)
     */
    private Partition calculateCorrectPartition(final long beginTime, final String storageEngine)
    {
        if(storageEngine.equals("null"))
        {
            return null;
        }

        // With -1 and no newest partition, the loop below only matches partitions beginning at or
        // before -1.
        if ((beginTime == -1) && (newestPartition != null))
        {
            return newestPartition;
        }

        Partition ourPartition = null;
        final int j = pList.size();
        for (int i = 0; i < j; i++)
        {
            final Partition p = pList.get(i);
            final long pdate = p.getBeginTime();
            // Partitions beginning at 100, 200 and 300 with beginTime 250 give the one at 200. A
            // time before all of them gives null, and the caller then uses the default.
            if ((pdate <= beginTime) && ((ourPartition == null) || ourPartition.getBeginTime() < pdate))
            {
                ourPartition = p;
            }
        }
        return ourPartition;
    }

    /**
     * Initializes the cache by calling loadListFromDB
     * 
     * @param storageEngine the storage engine used to initialize the cache
     * @return true:if the list is valid, false:otherwise
     */
    private boolean initializeCache(final String storageEngine)
    {
        
            // Runs while holding sync_obj, so other lookups wait for the database load.
            log.info("Initializing Partition cache...");
        
        boolean validList  = false;
        List<Partition> list = null;
        try
        {
            list = loadListFromDB(storageEngine);
        }
        catch (final RetainMessageDataAccessException e)
        {
            final String err = "getPartitionPath";
            ErrorHandle.reportError(err, e);
        }

        this.setPartitionList(list);
        // True only when the load returned a list, even an empty one.
        validList = this.initialized;
        return validList;
    }

    /**
     * @return true if it's initialized, false otherwise
     */
    public boolean isInitialized()
    {
        synchronized (sync_obj)
        {
            return initialized;
        }
    }

    /**
     * Set whether or not this cache is initialized with supplied flag
     * 
     * @param initialized
     */
    private void setInitialized(final boolean initialized)
    {
        // sync_obj is reentrant, so calling this from setPartitionList, which already holds it,
        // does not block.
        synchronized (sync_obj)
        {
            this.initialized = initialized;
        }
    }

    /**
     * Deletes the active partitions of this server, saves the given list and
     * logs the change.
     * 
     * @param list the partitions to save
     * @param user the user making the change
     * @return number of records deleted
     * @throws RetainMessageDataAccessException if the list is null
     * @throws IOException if the change log cannot be written
     */
    @SuppressWarnings("boxing")
    public int saveToDB(final List<Partition> list, final String user) throws RetainMessageDataAccessException, IOException
    {
        if (list == null)
        {
            throw new RetainMessageDataAccessException("Null list of partitions");
        }
        final ASConfig cfg = this.getCfg();

        final Session hsession = HibernateUtil.getSessionFactory(cfg).getCurrentSession();
        boolean exception = false;
        int delRecords = -1; // default is -1 for 'unknown'
        try
        {
            hsession.beginTransaction();
            // The delete and the saves share one transaction. Failures are reported, not thrown,
            // and delRecords stays -1 when the delete itself failed.
            delRecords = MessageStore.getInstance().partition(hsession).deleteActivePartitionByServer(cfg.getServerID());

            for (int i = 0; i < list.size(); i++)
            {
                final Partition p = list.get(i);
                hsession.save(p);
            }
        }
        catch (final RuntimeException e)
        {
            exception = true;
            final String where = "saveToDB";
            ErrorHandle.reportError(where, e);
        }
        finally
        {
            final HappyHibernate h = new HappyHibernate(hsession);
            h.closeHibernate(exception);
        }
        // Written whether or not the save succeeded. pList still holds the table loaded before
        // this save, so it logs as the old table.
        logPartitionChange(list, user);
        // Makes the next lookup reload from the database, since pList is not updated here.
        setInitialized(false);
        return delRecords;
    }

    private void logPartitionChange(final List<Partition> list, final String user) throws IOException
    {
        // Appended to, never replaced. FileWriter uses the platform's default charset.
        final File outFile = new File(this.getCfg().getBackupPath() + File.separator + "partition.log");
        FileWriter out = null;
        try
        {
            out = new FileWriter(outFile, true);
            out.write("\r\n");
            out.write("Partition Table may have changed!");
            out.write("Date: " + new Date());
            out.write("\r\n");
            out.write("User: " + user);
            out.write("\r\n");
            out.write("Old Partition Table:");
            out.write("\r\n");
            out.write(pList.toString());
            out.write("\r\n");
            out.write("New Partition Table:");
            out.write("\r\n");
            out.write(list.toString());
            out.write("\r\n");
            out.write("========");
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
    }

    // The ASConfig used by this class can be overridden globally;
    // otherwise the ASConfig singleton is used.
    private final static Object cfg_obj = new Object();

    private ASConfig getCfg()
    {
        synchronized (cfg_obj)
        {
            // The injected config wins whenever one is set; injecting null returns to the ASConfig
            // singleton.
            final ASConfig cfg = override == null ? ASConfig.getCfg() : override;
            return cfg;
        }
    }

    private static ASConfig override = null;

    /**
     * Inject custom ASConfig used for this class instead of the default
     * 
     * @param cfg - overriden cfg
     */
    public static void injectCfg(final ASConfig cfg)
    {
        synchronized (cfg_obj)
        {
            override = cfg;
        }
    }
}
