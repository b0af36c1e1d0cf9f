/*
 * Reads and deletes tag definitions and the links between messages and tags, and loads messages
 * together with their tags for a list of message ids. removeTag pages through every message that
 * carries a tag and clears the has-tag flag where that tag is the message's only one. It then
 * bulk-deletes the links and after them the tag itself. The trigger methods mark messages for
 * reindexing and set either their tag flag or their confidential flag from a parallel list of
 * booleans. Everything runs on the session given at construction.
 */
package com.dorroren.message.dao;

import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.MessageTag;
import com.dorroren.dao.social.TagDef;
import com.dorroren.dao.social.UUIDMapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.DistinctRootEntityResultTransformer;

public class TagDao {

	private static final String TAGIDS_CONNECTED_TO_MESSAGE_LIST = "Select tagdef.id from MessageTag where parent.id in (:list)";
	private static final String DELETE_TAGS_BY_PK ="delete TagDef t where t.id=:id";
	private static final String DELETE_TAGCHILDREN_BY_PK ="delete MessageTag m  where m.tagdef.id=:id";
	private static final String GET_MESSAGES_TREE_AND_TAGS_BY_TAG_NATURAL = "Select n from Message n left join fetch n.messageTags mt join fetch mt.tagdef t where n.id in (:id) and t.naturalKey=:natural";
	private static final String GETMESSAGETREE_AND_TAGS_GET_MESSAGETREE_TAGS_BY_PKLIST = "Select n from Message n left join fetch n.messageTags mt left join fetch mt.tagdef t where n.id in (:id)";
	private static final String GET_TAG_BY_NATURALKEY = "from TagDef where naturalKey=:natural order by id";
	private static final String GETALLTAGSBYOWNER_ORDER_BY_ID = "from TagDef t where t.creator=:uuid order by id";

	private static final String GETALLTAGSBYOWNERANDSCOPE_ORDER_BY_ID = "from TagDef t where t.creator=:uuid and t.scope=:scope order by id";
	private static final String GETALL_TAGS_ORDER_BY_ID = "from TagDef t order by id";
	private static final String GETALLTAG_BYSCOPE_ORDER_BY_ID = "from TagDef t where t.scope=:scope order by id";

	private final Session session;
	public TagDao(Session session) {
		this.session = session;
	}


	@SuppressWarnings("unchecked")
	public List<TagDef> getAllTags() {
		Query q = session.createQuery(GETALL_TAGS_ORDER_BY_ID);
		List<TagDef> tags = q.list();
		return tags;
	}

	/**
	 * Passing this value as the scope to getAllTagsByOwner lists the owner's tags of every scope.
	 */
	public static int SCOPE_IGNORE = -1;
	
	public List<TagDef> getAllTagsByOwner(UUIDMapping ownerUID, int scope) {

		Query q = (scope == SCOPE_IGNORE) 
		? session.createQuery(GETALLTAGSBYOWNER_ORDER_BY_ID) 
		: session.createQuery(GETALLTAGSBYOWNERANDSCOPE_ORDER_BY_ID);

		q.setLong("uuid", ownerUID.getUuidMappingID());
		if (scope != SCOPE_IGNORE){
			q.setInteger("scope", scope);
		}
		@SuppressWarnings("unchecked")
		List<TagDef> tags = q.list();
		return tags;
	}
	
	public TagDef getByNaturalKey(String naturalKey){
		Query q = session.createQuery(GET_TAG_BY_NATURALKEY);
		// With at most one row, uniqueResult cannot fail when several tags share a key; because of
		// the ordering, the lowest id wins. It returns null when no tag has the key.
		q.setString("natural", naturalKey).setMaxResults(1);
		return (TagDef) q.uniqueResult();
	}
	public List<RTNMessage> getAllMessagesAndTagsByMessagePK(
			List<RTNID> subList) {
		Query q = session.createQuery(GETMESSAGETREE_AND_TAGS_GET_MESSAGETREE_TAGS_BY_PKLIST);
		List<Long> list = new ArrayList<Long>();
				
		for (RTNID i:subList)
		{
			// Each id is cast to Long, so an RTNID whose id is some other type throws
			// ClassCastException.
			list.add((Long)i.getId());
		}
		q.setParameterList("id",list);
		@SuppressWarnings("unchecked")
		List<RTNMessage> list_q = DistinctRootEntityResultTransformer.INSTANCE.transformList(q.list());
		return list_q;
	}

	public List<RTNMessage> getAllMessagesAndTagsWithTagKey(
			List<RTNID> subList, TagDef tag) {
		
		// The condition on the joined tag definition keeps only messages that have a tag with this
		// natural key.
		Query q = session.createQuery(GET_MESSAGES_TREE_AND_TAGS_BY_TAG_NATURAL);
		List<Long> list = new ArrayList<Long>();
		
		for (RTNID i:subList)
		{
			list.add((Long)i.getId());
		}
		q.setParameterList("id",list).setString("natural", tag.getNaturalKey());
		@SuppressWarnings("unchecked")
		List<RTNMessage> list_q = DistinctRootEntityResultTransformer.INSTANCE.transformList(q.list());
		return list_q;
	}


	/**
	 * Works in pages of 1000, moving the offset on until a page comes back empty. A message whose
	 * tag set has exactly one element, which is this tag, gets hasTag cleared. The links are
	 * deleted only after the loop, so the rows do not shift between pages.
	 */
	public void removeTag(TagDef tag) {
		int limit=1000;
    	int offset=0;
		List<RTNMessage> messages = null;
		do {
			messages = getAllMessagesWithTag(tag, offset, limit);
			if (messages != null) {
				for (RTNMessage msg : messages) {
					Set<MessageTag> tags = msg.getMessageTags();
					if (tags.size() == 1) {
						msg.setHasTag(false);
					}
				}
			}
			offset+=limit;
		} while (messages != null && messages.size() != 0);
		
		// Links are deleted before the TagDef row because they reference it by id.
		Query q = session.createQuery(DELETE_TAGCHILDREN_BY_PK).setLong("id", tag.getId());
		q.executeUpdate();
		q = session.createQuery(DELETE_TAGS_BY_PK);
		q.setLong("id", tag.getId());
		q.executeUpdate();
	}


	public List<RTNMessage> getAllMessagesWithTag(TagDef tag, int offset,
			int limit) {
		// The plain join x filters on the tag, while the fetch join t loads each message's full
		// tag set. The size check in removeTag therefore counts all of a message's tags, not just
		// this one.
		Query q = session.createQuery("Select m from Message m inner join fetch m.messageTags t inner join m.messageTags x where x.tagdef.id=:id");
		q.setFirstResult(offset);
		q.setMaxResults(limit);
		q.setLong("id", tag.getId());
		return q.list();
	}


	/**
	 * subList and hasTag are read at the same index, so hasTag must be at least as long as
	 * subList. Each element must be a Message or the cast throws. The indexed flag is reset to 0
	 * and update is set to true to queue reindexing.
	 */
	public void triggerIndexingUpdate(List<RTNMessage> subList,
			List<Boolean> hasTag) {		
		for (int j = 0; j < subList.size(); ++j) {
			RTNMessage i = subList.get(j);
			Boolean tag = hasTag.get(j);
			i.setIndexed((short)0);
			((Message)i).setUpdate(true);
			((Message)i).setHasTag(tag);
		}
	}

	/**
	 * Works like triggerIndexingUpdate, except that the boolean sets the confidential flag instead
	 * of the tag flag.
	 */
	public void triggerConfidentialIndexingUpdate(List<RTNMessage> subList,
			List<Boolean> hasTag) {		
		for (int j = 0; j < subList.size(); ++j) {
			RTNMessage i = subList.get(j);
			Boolean tag = hasTag.get(j);
			i.setIndexed((short)0);
			((Message)i).setUpdate(true);
			((Message)i).setConfidential(tag);
		}
	}


	@SuppressWarnings("unchecked")
	public List<TagDef> getAllTagsByScope(int scope) {
		Query q = session.createQuery(GETALLTAG_BYSCOPE_ORDER_BY_ID);
		q.setInteger("scope", scope);
		List<TagDef> tags = q.list();
		return tags;
	}

	
	/**
	 * An empty id list returns an empty set without running a query. The set also merges tag ids
	 * that several messages share.
	 */
	public Set<Long> getAppliedTagIDs(List<Long> emailIDList){
		if ( emailIDList.isEmpty()){
			return new HashSet<Long>();
		}
		
		String query = TAGIDS_CONNECTED_TO_MESSAGE_LIST;
		Session s = this.session;
		@SuppressWarnings({"unchecked" })
		List<Long> l = s.createQuery(query).setParameterList("list", emailIDList).list();
		
		return new HashSet<Long>(l);
	} 

}
