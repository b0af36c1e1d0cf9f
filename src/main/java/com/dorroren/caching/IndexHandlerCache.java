package com.dorroren.caching;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.HandlerIndexDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.Handler;
import com.dorroren.cfg.model.HandlerIndex;
import com.dorroren.cfg.model.enumerator.HandlerType;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Defines how the engine will handle a given item in the Archive based on its
 * name or MimeType.
 */
public class IndexHandlerCache
{
    private static final MNLogger log = MNLoggerImpl.getMNLogger(IndexHandlerCache.class);

    /**
     * Both maps are keyed by trimmed, lower-case values, so callers of getIhc must pass the key in
     * that form.
     */
    private static final Map<String, IndexHandlerObject> ihc_mime = new ConcurrentHashMap<String, IndexHandlerObject>();
    private static final Map<String, IndexHandlerObject> ihc_ext = new ConcurrentHashMap<String, IndexHandlerObject>();
    private volatile static boolean initialized = false;

    /**
     * 
     * @param index
     *            is either MIME TYPE or Extension. Anything other than
     *            FILE_EXTENSION is looked up in the MIME type cache.
     * @param key
     *            is the mime type or extension to be looked up in the cache
     * @return The IndexHandlerObject that contains the values of a cache Item
     */
    public static IndexHandlerObject getIhc(final HandlerType index, final String key)
    {
        // The cache is loaded on first use. Several first callers may each trigger a rebuild, but
        // rebuildCache is synchronized, so they run one at a time.
        if (!initialized)
        {
            rebuildCache();
        }
        IndexHandlerObject v = null;
        // Any type other than FILE_EXTENSION, including null-safe enum values, reads the MIME map.
        if (index.equals(HandlerType.FILE_EXTENSION))
        {
            v = ihc_ext.get(key);
        }
        else
        {
            v = ihc_mime.get(key);
        }
        return v;
    }

    private static void setIhc(final HandlerType index, final Map<String, IndexHandlerObject> hc)
    {
        if (index.equals(HandlerType.FILE_EXTENSION))
        {
            ihc_ext.clear();
            ihc_ext.putAll(hc);
        }
        else
        {
            ihc_mime.clear();
            ihc_mime.putAll(hc);
        }
    }

    /**
     * Refresh (rebuilds) the hash map of the IndexCache.
     */
    public synchronized static void rebuildCache()
    {
        HashMap<String, IndexHandlerObject> newHM = getCurrentType(HandlerType.FILE_EXTENSION, false);
        setIhc(HandlerType.FILE_EXTENSION, newHM);
        newHM = getCurrentType(HandlerType.MIME_TYPE, false);
        setIhc(HandlerType.MIME_TYPE, newHM);
        // Set only after both maps are filled. A failed load still leaves empty maps marked as
        // initialized until the next rebuildCache.
        initialized = true;
    }

    /**
     * 
     * @param type
     *            the type of index (MIME, EXT)
     * @param getDisabled
     *            true to include disabled entries
     * @return All entries in the IndexHandler table based on the type of index
     *         (MIME, EXT) that have a non-zero file size, a value and a handler.
     */
    public static HashMap<String, IndexHandlerObject> getCurrentType(final HandlerType type, final boolean getDisabled)
    {
        final HashMap<String, IndexHandlerObject> newHM = new HashMap<String, IndexHandlerObject>();
        final HandlerIndexDaoImpl dao = DbManagerSpringImpl.getInstance().getHandlerIndexDao();
        List<HandlerIndex> infoList = null;
        try
        {
            infoList = dao.getListByHandlerType(type.ordinal());
        }
        catch (final RetainConfigDataAccessException ex)
        {
            ErrorHandle.reportError("IndexHandlerCache.getCurrentType", ex);
        }
        if (infoList != null)
        {
            for (final HandlerIndex info : infoList)
            {
                final int enabled = info.getEnabled();
                if (!getDisabled && enabled != 1)
                {
                    continue;
                }
                final Handler assignedHandler = info.getMyHandler();
                if (assignedHandler == null)
                {
                    log.warn("HandlerIndex " + info.getValue() + " skipped, no assigned handler ");
                    continue;
                }

                // An unparsable type becomes 0, which IndexHandlerObject maps to FILE_EXTENSION.
                final int stype = StringUtils.stringToInt(info.getType(), 0);
                final long filesize = info.getFileSize();
                final long streamsize = info.getStreamSize();
                final String currentValue = info.getValue().trim().toLowerCase();
                final String currentHandler = assignedHandler.getHandlerId().trim().toLowerCase();
                final String currentClass = assignedHandler.getClassName();
                final IndexHandlerObject iho = new IndexHandlerObject(currentHandler, filesize, streamsize, stype, currentClass, currentValue, (enabled==1));

                // Entries with a zero file size, an empty value or an empty handler id are
                // dropped. A later row with the same value replaces an earlier one.
                if (filesize != 0 && currentValue.length() > 0 && currentHandler.length() > 0)
                {
                    newHM.put(currentValue, iho);
                }
            }
        }
        return newHM;
    }

}
