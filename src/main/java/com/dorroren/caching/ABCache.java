/*
 * Caches address-book entries in one static map shared by all callers, keyed by the UID prefixed
 * with the system type name, or by the UID alone when no type is given. Lookups go through
 * getFullABEntryFromUID, which checks the map first and, on a miss, loads the address-book row
 * through the DAO, converts it to an ABEntry and caches it. The mailbox, post office, domain and
 * list helpers are built on that lookup, and add, remove and clear edit the map directly.
 */
package com.dorroren.caching;

import com.dorroren.address.ABEntry;
import com.dorroren.address.ABTime;
import com.dorroren.address.AddressBookDescription;
import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.AddressBookDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.AddressBook;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.jobs.GWUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 *         Caches Address Book entries by UID (and optionally system type).
 * 
 *         implements caching using a ConcurrentHashMap
 */
public class ABCache
{
    /**
     * For a type constant T and UID "u1" the key is "T.u1"; an untyped lookup uses "u1", so one
     * entry may be cached under two keys.
     */
    private static final Map<String, ABEntry> ihc = new ConcurrentHashMap<String, ABEntry>();

    /**
     * Returns null on a miss; the cast cannot fail because the map only holds ABEntry values.
     */
    private static ABEntry getIhc(final String key)
    {
        ABEntry val = null;
        Object v = ihc.get(key);
        if (v != null)
        {
            val = (ABEntry) v;
        }
        return val;
    }

    private static void putIhc(final String key, final ABEntry value)
    {
        ihc.put(key, value);
    }

    /**
     * Always builds the typed key, so type must be non-null here.
     */
    public static void add(final String uid, final AddressBookSystemTypes type, final ABEntry entry)
    {
        ihc.put(type.name() + "." + uid, entry);
    }

    public static void clear()
    {
        ihc.clear();
    }

    /**
     * Drops both the typed and the untyped key, since lookups may have cached the entry under
     * either.
     */
    public static void remove(final String uid, final AddressBookSystemTypes type)
    {
        ihc.remove(type.name() + "." + uid);
        ihc.remove(uid);
    }

    /**
     * 
     * @param UID
     *            the unique ID to lookup
     * @param type
     *            is the system mail type. If null the entry is cached under
     *            the UID alone
     * @return the GWUser if the UID is found, else null
     */
    public static GWUser getGWUserFromUID(final String UID, final AddressBookSystemTypes type)
    {
        ABEntry result = getFullABEntryFromUID(UID, type);
        return result != null ? result.getGwuser() : null;
    }

    public static ABEntry getFullABEntryFromUID(final String UID, final AddressBookSystemTypes type)
    {
        ABEntry result = null;
        final String key = type == null ? UID : type.name() + "." + UID;
        result = getIhc(key);
        // Only non-null results are cached, so a UID missing from the database is queried again on
        // every call.
        if (result == null)
        {
            result = getFullABEntryFromDB(UID, type);
            if (result != null)
            {
                putIhc(key, result);
            }
        }

        return result;
    }

    private static ABEntry getFullABEntryFromDB(final String UID, final AddressBookSystemTypes type)
    {
        ABEntry result = null;
        final AddressBookDaoImpl dao = DbManagerSpringImpl.getInstance().getAddressBookDao();
        AddressBook info = null;
        try
        {
            info = dao.getById(UID, type);
        }
        catch (final RetainConfigDataAccessException ex)
        {
            // The DAO failure is reported and swallowed, leaving info null so the caller gets
            // null.
            ErrorHandle.reportError("ABCache.getFullABEntryFromDB", ex);
        }
        if (info != null)
        {
            final GWUser gwuser = new GWUser(info.getMailBox(), info.getPostOffice().getPostOfficeName(), info.getDomain()
                    .getName());
            final ABTime abtime = new ABTime(info.getCacheTime(), info.getStoreTime(), info.getItemTime(), info.getJournalTime());
            // The system email flag is used as an ordinal: flag 0 picks the first
            // AddressBookSystemTypes constant.
            final AddressBookDescription abdesc = new AddressBookDescription(info.getFirstName(), info.getLastName(), info.getType(), info.getEmail(), info.getUid(), AddressBookSystemTypes.values()[info.getSysEmailFlag()], info.getDisplayName(), info.getTitle(), info.getLocation());
            result = new ABEntry(gwuser, abdesc, info.getDepartment(), abtime);
        }
        return result;
    }

    public static String getMailboxFromUID(final String UID, final AddressBookSystemTypes type)
    {
        final GWUser ab = ABCache.getGWUserFromUID(UID, type);
        if (ab == null)
        {
            // A UID "42" with no entry yields "unknown (42)"; a found user with no user ID yields
            // an empty string.
            return ("unknown (" + UID + ")");
        }
        return ab.getUserID() == null ? "" : ab.getUserID();
    }

    public static String getPostOfficeForUUID(final String UUID, final AddressBookSystemTypes type) throws NullPointerException
    {
        // Null is rejected here, before any lookup, with an explicit message.
        if (UUID == null)
        {
            throw new NullPointerException("UUID is null");
        }
        final GWUser result = getGWUserFromUID(UUID, type);
        if (result == null)
            return null;
        return result.getPostOffice();
    }

    /**
     * 
     * @throws NullPointerException
     *             if UUID is null
     */
    public static String getDomainForUUID(final String UUID, final AddressBookSystemTypes type) throws NullPointerException
    {
        if (UUID == null)
        {
            throw new NullPointerException("UUID is null");
        }
        final GWUser result = getGWUserFromUID(UUID, type);
        if (result == null)
            return null;

        return result.getDomain();
    }

    /**
     * Uses untyped lookups and skips misses, so the result keeps input order but may be shorter
     * than uidList.
     */
    public static List<ABEntry> getABEntryListFromCache(final List<String> uidList)
    {
        final List<ABEntry> abList = new ArrayList<ABEntry>(uidList.size());
        for(final String uid : uidList)
        {
            final ABEntry abEntry = ABCache.getFullABEntryFromUID(uid, null);
            if (abEntry != null)
            {
                abList.add(abEntry);
            }
        }
        return abList;
    }

}
