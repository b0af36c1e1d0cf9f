/*
 * Tags and untags messages through a Hibernate session, then sends the affected messages for
 * re-indexing through the DAO and the engine broker's queue. Each DAO access builds a new TagDao
 * on the shared session. Tagging and untagging work in batches of 100 ids over a copy of the input
 * list, and getIndexingValues turns tag values into MD5 index keys.
 */
package com.dorroren.tagging;

import com.dorroren.caching.UUIDCache;
import com.dorroren.cfg.model.InternalUID;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.engine.EngineUtils;
import com.dorroren.utils.MD5Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class TagUtils {
	private final Session session;

	public TagUtils(Session session){
		this.session = session;
	}

	public Tag getTag(String naturalKey){
		return getTagDao().getByNaturalKey(naturalKey);
	}

	public Tag createTag(InternalUID iuid, long color, String name){
		UUIDMapping owner = UUIDCache.getOrFetchOrCreateUUIDMapping(iuid.getInternalUID(), (short) 0, session);
		Tag tag = new Tag();
		tag.setName(name);
		tag.setOwnerType(0);
		tag.setFieldtype(0);
		tag.setColor(color);
		// The tag is filled in but not passed to session.save here, and its natural key is a new
		// random UUID string.
		tag.setNaturalKey(UUID.randomUUID().toString());
		tag.setOwner(owner);
		return tag;
	}

	/**
	 * Tags the given messages in batches and triggers an index update for the messages that changed.
	 */
	public void tagMessages(List<RTNID> messageDBIDs, Tag tag, final String value){
		List<RTNID> sourceList = new ArrayList<RTNID>(messageDBIDs);
		int batchSize = 100;

		int fromIndex = 0;
		// Batches are [from,to) slices. With 250 ids they are 0–100, 100–200 and 200–250, and the
		// loop stops once fromIndex reaches 250, past the last index 249. An empty list gives an
		// empty first slice and breaks at once.
		int toIndex = (sourceList.size() < batchSize) ? sourceList.size() : batchSize;

		do{
			List<RTNID> subList = sourceList.subList(fromIndex, toIndex);
			if(subList.isEmpty()){
				break;
			}

			List<RTNMessage> messages = getTagDao().getAllMessagesAndTagsByMessagePK(subList);
			
			// Starts with every fetched message and drops those whose value for this tag already
			// equals the new one, so only changed or newly tagged messages are reindexed.
			List<RTNMessage> needsIndexUpdate = new ArrayList<RTNMessage>(messages);
			
			for(RTNMessage rtnMessage : messages){
				Set<MessageTag> set = getTags(rtnMessage);
				boolean existed = false;
				for(MessageTag messageTag : set){
					// Tags are matched by natural key, not object identity, and only the first
					// match is updated.
					if(messageTag.getTag().getNaturalKey().equals(tag.getNaturalKey())){
						existed = true;
						if(!StringUtils.equals(messageTag.getValue(), value)){
							messageTag.setValue(value);
						} else{
							needsIndexUpdate.remove(rtnMessage);
						}
						break;
					}
				}
				if(!existed){
					MessageTag m = new MessageTag();
					m.setValue(value);
					m.setParent((Message) rtnMessage);
					tag.getChildren().add(m);
					session.save(m);
				}
			}
			triggerIndexUpdate(needsIndexUpdate);
			fromIndex = toIndex;
			toIndex += batchSize;
			if(toIndex > sourceList.size()){
				toIndex = sourceList.size();
			}
		} while(fromIndex <= (sourceList.size() - 1));
	}

	private void triggerIndexUpdate(List<RTNMessage> needsIndexUpdate){
		getTagDao().triggerIndexingUpdate(needsIndexUpdate);
		for(RTNMessage rtnMessage : needsIndexUpdate){
			EngineUtils.getBroker().addEMailToQueue((rtnMessage.getObjectId().getId()));
		}
	}

	private Set<MessageTag> getTags(RTNMessage rtnMessage){
		return null;
	}

	private TagDao getTagDao(){
		return new TagDao(session);
	}

	public void unTagMessages(List<RTNID> messageDBIDs, Tag tag){
		List<RTNID> sourceList = new ArrayList<RTNID>(messageDBIDs);
		int batchSize = 100;

		int fromIndex = 0;
		int toIndex = (sourceList.size() < batchSize) ? sourceList.size() : batchSize;

		do{
			List<RTNID> subList = sourceList.subList(fromIndex, toIndex);
			if(subList.isEmpty()){
				break;
			}

			// Every message returned here is reindexed, whether or not a matching MessageTag was
			// deleted.
			List<RTNMessage> messages = getTagDao().getAllMessagesAndTagsWithTagKey(subList, tag);
			for(RTNMessage rtnMessage : messages){
				Set<MessageTag> set = getTags(rtnMessage);
				for(MessageTag messageTag : set){
					if(messageTag.getTag().getNaturalKey().equals(tag.getNaturalKey())){
						session.delete(messageTag);
					}
				}
			}
			
			triggerIndexUpdate(messages);
			
			fromIndex = toIndex;
			toIndex += batchSize;
			if(toIndex > sourceList.size()){
				toIndex = sourceList.size();
			}			
		} while(fromIndex <= (sourceList.size() - 1));
	}

	public void deleteTag(Tag tag){
		// Looks the tag up again by natural key and does nothing when none is stored.
		Tag t = getTagDao().getByNaturalKey(tag.getNaturalKey());
		if(t != null){
			getTagDao().removeTag(t);
		}
	}

	public List<String> getIndexingValues(List<FullTag> tags){
		List<String> list = new ArrayList<String>();
		for(FullTag tag : tags){
			String v = tag.getValue();
			// Empty or null values become null, which string concatenation renders as "null".
			// Other values are trimmed and lowercased, so " Red " under key k hashes "k:red".
			if(StringUtils.isEmpty(v)){
				v = null;
			} else{
				v = v.trim().toLowerCase();
			}

			list.add(MD5Utils.getMD5Hash(tag.getNaturalID() + ":" + v));
			// A non-empty value adds a second entry, the hash of "k:null", so each tagged message
			// also carries the value-less key of its tag.
			if(v != null){
				list.add(MD5Utils.getMD5Hash(tag.getNaturalID() + ":" + (String) null));
			}
		}
		return list;
	}
}
