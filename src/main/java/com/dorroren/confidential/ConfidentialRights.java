package com.dorroren.confidential;

import com.dorroren.address.ABEntry;
import com.dorroren.caching.ABCache;
import com.dorroren.cfg.dao.hibernate.UserUIDDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.InternalUID;
import com.dorroren.cfg.model.UserUID;
import com.dorroren.cfg.model.enumerator.UIDTypes;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.TagDef;
import com.dorroren.engine.EngineUtils;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.message.dao.TagDao;
import com.dorroren.tagging.ApplyRemoveTag;
import com.dorroren.tagging.TagDefinitionResolver;
import com.dorroren.tagging.TagMessage;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Maintain confidential rights for Grantees.  These rights consist of "User(s)" or "Group(s)"
 */
public class ConfidentialRights {
    /**
     * Singleton ConfidentialRights instance
     */
    private static final ConfidentialRights INSTANCE = new ConfidentialRights();

    /**
     * Private constructor for Singleton
     */
    private ConfidentialRights() {
    }

    /**
     * Get us an instance of ConfidentialRights
     * @return the instance
     */
    public static ConfidentialRights getInstance() {
        return INSTANCE;
    }

    public static final boolean DEBUG = System.currentTimeMillis() > 0;
    /**
     * Passed to ApplyRemoveTag; this class only reads its message ids and its include-children
     * flag.
     */
    public static final TagDef NULLTAGDEF = null;
    public static final TagDefinitionResolver NULLTAGRESOLVER = null;

    protected static final MNLogger log = MNLoggerImpl.getMNLogger(ConfidentialRights.class);
    /**
     * Rights cached per owner UUID; filled lazily by get and emptied by clear or clearAll.
     */
    private Map<String, List<ConfidentialRight>> map = new ConcurrentHashMap<String, List<ConfidentialRight>>();

    /**
     * Ids that do not parse or are not positive are dropped. The work runs in its own session and
     * transaction, and failures are reported rather than thrown.
     */
    public void tagMessagesFromID(SessionFactory sessionFactory, String[] itemlist, boolean apply,
                                  ConfidentialResolver resolver, boolean includeChildren) {
        if (itemlist == null)
            return;
        List<RTNID> messageDBIDs = new ArrayList<RTNID>();
        for (String id : itemlist) {
            long ll = StringUtils.stringToLong(id, -1);
            if (ll > 0)
                messageDBIDs.add(new RTNID(ll));
        }

        // Return before any session is opened when no usable id remains.
        if (messageDBIDs.isEmpty())
            return;
        ApplyRemoveTag input = new ApplyRemoveTag(messageDBIDs, NULLTAGDEF, includeChildren, NULLTAGRESOLVER);

        Session session = null;
        HappyHibernate hh = null;
        boolean fromException = false;
        try {
            session = sessionFactory.openSession();
            hh = new HappyHibernate(session);
            session.beginTransaction();

            tagMessagesFromID(session, input, resolver, apply);
            session.getTransaction().commit();

        } catch (Exception e) {
            ErrorHandle.reportError("tagMessages", e);
            // Tells closeHibernate that the run failed.
            fromException = true;
        } finally {
            if (hh != null)
                hh.closeHibernate(fromException);
        }
    }

    /**
     * Tags and untags a list of messages.
     *
     * @param session           The hibernate session to use
     * @param input             The list of messages to tag
     * @param resolver          Decides the rights and current confidential status of each message
     * @param apply             True if the messages are to be tagged, false if untagged
     */
    public void tagMessagesFromID(Session session, ApplyRemoveTag input,
                                  ConfidentialResolver resolver, boolean apply) {
        Set<RTNID> messageSet = new LinkedHashSet<RTNID>(input.getMessageDBIDs()); //uniquify & preserve order
        // A list is needed so the ids can be cut into batches with subList.
        List<RTNID> sourceList = new ArrayList<RTNID>(messageSet);

        // Batches cover [start, end) in steps of 100: 250 ids give [0,100), [100,200) and
        // [200,250).
        int end = -1, start = 0;
        final int BATCHSIZE = 100;
        start = end + 1;
        end = (sourceList.size() < BATCHSIZE ? sourceList.size() : BATCHSIZE);
        do {
            List<RTNID> subList = sourceList.subList(start, end);
            // An empty input gives subList(0,0), so the loop stops before any database read.
            if (subList.isEmpty())
                break;
            List<RTNMessage> messages = new TagDao(session).getAllMessagesAndTagsByMessagePK(subList);

            // Children are appended to the batch so they get the same rights and state checks as
            // their parents.
            loopAndGrabChildrenAsNeeded(input, messages);

            // Update confidential status in db in messages matched
            List<RTNMessage> needsIndexUpdate = new ArrayList<RTNMessage>(messages);
            for (int i = 0; i < messages.size(); i++) {
                RTNMessage rtnMessage = messages.get(i);

                if (DEBUG)
                    log.info("Message: " + rtnMessage.getObjectId());

                // A message the user has no rights on is neither saved nor reindexed.
                boolean has = resolver.canApplyRemoveConfidentiality(rtnMessage);
                if (!has) {
                    needsIndexUpdate.remove(rtnMessage);
                    System.out.println("no rights");
                } else {
                    if (DEBUG)
                        log.info("hasRightsToApplyRemove: True");

                    // Was the message really tagged or untagged, or was this a dup operation
                    boolean needsUpdate = false;
                    if (apply && !resolver.isConfidential(rtnMessage))
                        needsUpdate = true; // Was previously untagged, field needs to be updated and indexed

                    if (!apply && resolver.isConfidential(rtnMessage))
                        needsUpdate = true;  // Was previously tagged, tag needs to be removed & reindexed

                    // A message already in the requested state is skipped, so repeating an apply
                    // or remove causes no writes.
                    if (!needsUpdate)  /* did not need to update */
                        needsIndexUpdate.remove(rtnMessage); // Field DID NOT need indexing
                    else {
                        session.save(rtnMessage);
                    }
                }
            }

            // Update the index with all changed messages
            List<Boolean> hasTag = new ArrayList<Boolean>();
            for (int i = 0; i < needsIndexUpdate.size(); i++) {
                // All messages should be tagged with same tag
                hasTag.add(apply ? Boolean.TRUE : Boolean.FALSE);
            }
            triggerIndexUpdate(session, needsIndexUpdate, hasTag);

            start = end;
            end = end + BATCHSIZE;
            if (end > sourceList.size())
                end = sourceList.size();
            // Each batch is committed and the session cleared, so entities from earlier batches
            // are released. A new transaction is left open, which the caller must commit.
            session.getTransaction().commit();
            session.getTransaction().begin();
            session.clear();
        } while (start <= sourceList.size() - 1);
    }

    /**
     * Only the messages present on entry are visited. Their children are added when children were
     * requested or when TagMessage marks the parent as unusual.
     */
    protected void loopAndGrabChildrenAsNeeded(ApplyRemoveTag input, List<RTNMessage> messages) {
        int last = messages.size() - 1;
        // only the original messages are visited; appended children are not revisited
        for (int index = 0; index <= last; index++) {
            RTNMessage parent = messages.get(index);
            if (input.isIncludeChildren() || TagMessage.unusualItem(parent))
                messages.addAll(TagMessage.retrieveChildrenOfGroup(parent));
        }
    }

    public void clearAll() {
        map.clear();
    }

    public void clear(String ownerUUID) {
        map.remove(ownerUUID);
    }

    public void put(String ownerUUID, List<ConfidentialRight> rights) {
        // Stores a copy, so later changes to the caller's list do not change the cache.
        List<ConfidentialRight> copy = new ArrayList<ConfidentialRight>(rights);
        map.put(ownerUUID, copy);
    }

    /**
     * Never returns null. A cached list is returned read-only. On a cache miss the rights are
     * loaded from the database.
     */
    public List<ConfidentialRight> get(String ownerUUID) {
        List<ConfidentialRight> rights = map.get(ownerUUID);
        if (rights == null) {
            if (DEBUG)
                log.info("initializeRights: " + ownerUUID);

            rights = initializeRights(ownerUUID);
        }
        if (DEBUG)
            log.info("get(" + ownerUUID + "):" + rights);
        return rights == null ? new ArrayList<ConfidentialRight>() : Collections.unmodifiableList(rights);
    }

    /**
     * Check to see if the owner has the right
     * @param ownerUUID the ownerUUID
     * @param allUUIDsTheOwnerHas this should contain a list of all UUID the owner is associated including the owner UUID itself
     * @param ownerGroup the group of the owner
     * @return true there exist a right that is associated to the owner
     */
    public boolean check(String ownerUUID, List<String> allUUIDsTheOwnerHas, String ownerGroup) {
        // An owner with no rights always fails the check.
        List<ConfidentialRight> rights = get(ownerUUID);
        for (ConfidentialRight right : rights) {
            if (verifyRight(right, allUUIDsTheOwnerHas, ownerGroup))
                return true;
        }
        return false;
    }
    /**
     * A user right matches any UUID the owner has. A group right must equal ownerGroup exactly, so
     * ownerGroup must not be null. Any other type throws.
     */
    private boolean verifyRight(ConfidentialRight right, List<String> allUUIDsTheOwnerHas, String ownerGroup){
        switch(right.getType()){
            case 0: // user right
                return allUUIDsTheOwnerHas.contains(right.getGuid());
            case 1: // group right
                return ownerGroup.equals(right.getGuid());
            default:
                throw new IllegalStateException("Unexpected type!");
        }
    }

    private List<ConfidentialRight> initializeRights(String ownerUUID) {
        List<ConfidentialRight> rights = new ArrayList<ConfidentialRight>();

        List<UIDTypes> uTypes = new ArrayList<UIDTypes>();
        uTypes.add(UIDTypes.confidentialGroup);
        uTypes.add(UIDTypes.confidentialUser);

        //not efficient, but this should happen very rarely
        String myLUser = getUser(ownerUUID);
        // An owner who cannot be resolved is not cached, so each later get repeats the lookup.
        if (myLUser == null)
            return rights;

        // The user id is lowercased before the lookup.
        List<UserUID> userUIDList = DbManagerSpringImpl.getInstance().getUserUIDDao().getByUserIdAndUIDType(myLUser.toLowerCase(), uTypes);
        if (userUIDList != null && !userUIDList.isEmpty()) {
            for (UserUID uu : userUIDList) {
                // uidType holds UIDTypes ordinals, so reordering that enum changes which rows
                // match. Other UID types are ignored.
                if (uu.getUidType() == UIDTypes.confidentialUser.ordinal()) {
                    rights.add(new ConfidentialRight(0, uu.getUid()));
                } else if (uu.getUidType() == UIDTypes.confidentialGroup.ordinal()) {
                    rights.add(new ConfidentialRight(1, uu.getUid()));
                }
            }
        }
        put(ownerUUID, rights);
        return rights;
    }

    /**
     * Tries the address book cache first, then the stored UID. Returns null if neither knows the
     * owner.
     */
    private String getUser(String ownerUUID) {
        ABEntry e = ABCache.getFullABEntryFromUID(ownerUUID, null);
        if (e == null) {
            //try again
            UserUIDDaoImpl udao = DbManagerSpringImpl.getInstance().getUserUIDDao();
            UserUID u = udao.getByUID(new InternalUID(ownerUUID));
            if (u != null)
                return  u.getUserName();
            return null;
        } else{
            return e.getGwuser().getUserID();
        }
    }


    /**
     * Call the back-end method which actually updates the index for all locations
     *
     * @param session           The hibernate session to use
     * @param needsIndexUpdate  The messages needing index updates
     * @param hasTag            One-to-one relationship between needsIndexUpdate indexes and a boolean
     *                          that indicates the presence or absence of a the tag
     */
    private void triggerIndexUpdate(Session session, List<RTNMessage> needsIndexUpdate, List<Boolean> hasTag) {
        // Flush first, so the index update sees the messages saved in this batch.
        session.flush();
        if (DEBUG)
            log.info("triggerUpdate on " + needsIndexUpdate + " " + hasTag);

        new TagDao(session).triggerConfidentialIndexingUpdate(needsIndexUpdate, hasTag);
        session.flush();

        // Each changed message is then queued by id with the broker.
        for (RTNMessage rtnMessage : needsIndexUpdate) {
                EngineUtils.getBroker().addEMailToQueue(
                    rtnMessage.getObjectId().getId() );
        }
    }

    /**
     * A user right shows as "First Last (email)", or "Unknown" if the address book has no entry. A
     * group right shows its guid as it is.
     */
    public String getFriendly(ConfidentialRight right) {
        switch(right.getType()){
            case 0: // user right
                ABEntry e = ABCache.getFullABEntryFromUID(right.getGuid(), null);
                if (e==null){
                    return "Unknown";
                } else{
                    return e.getEmailDescription().getFirstName() + " " +
                            e.getEmailDescription().getLastName() + " (" +
                            e.getEmailDescription().getEmailAddress() +  ")" ;
                }

            case 1: // group right
                return right.getGuid();
            default:
                throw new IllegalStateException("unknown right type");
        }
    }
}
