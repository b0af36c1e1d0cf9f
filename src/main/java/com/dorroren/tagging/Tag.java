/*
 * Builds search-index tokens from a message's tags and bundles the tag-definition and
 * message-tagging helpers on one Hibernate session. processTags turns each message tag into a
 * TagSearch and adds a confidential flag. getIndexingValues then expands each TagSearch into
 * canonicalized tokens.
 */
package com.dorroren.tagging;

import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.MessageTag;
import com.dorroren.dao.social.TagDef;
import com.dorroren.shared.indexing.TagSearch;
import com.dorroren.utils.MD5Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class Tag {

	private final TagDefinition tagdef;
    private final TagMessage tagmes;

    public Tag(Session session)
    {
        // Both helpers share this session, so their work falls in the same transaction.
        tagdef = new TagDefinition(session);
        tagmes = new TagMessage(session);
    }
    public TagDefinition definition()
    {
        return tagdef;
    }
    public TagMessage tags()
    {
        return tagmes;
    }
    
	public static List<String> getIndexingValues(List<TagSearch> tags) {
		List<String> list = new ArrayList<String>();
		// A null input gives an empty list, not null.
		if (tags==null) return list;
		for (TagSearch tag : tags) {
			list.addAll(canonicalizeForIndexing(tag));
		}
		return list;
	}
	public static Collection<? extends String> canonicalizeForIndexing(
			TagSearch tag) {
		List<String> list = new ArrayList<String>();
		if (tag ==null) return list;
		if (tag.getNaturalID()==null) return list;
		TagDef canonicalizer = new TagDef();
		canonicalizer.setNaturalKey(tag.getNaturalID());
		// Every tag with a natural ID gets a marker token ending in null, so it can be found by
		// presence alone. A non-empty value adds a second token with the MD5 of the lowercased
		// value, which makes value search case-insensitive.
		String baseKey = canonicalizer.canonicalizedKey()+"V";
		list.add(baseKey+"null");
		if (!StringUtils.isEmpty(tag.getValue())) {
			list.add(baseKey+MD5Utils.getMD5Hash(tag.getValue().toLowerCase()));
		}
		return list;

	}
	public static List<String> processTags(RTNMessage email) {
		//find the tags and convert to TagSearch objects
		Set<MessageTag> tags = email.getMessageTags();
		List<String> indexTags = new ArrayList<String>();
		List<TagSearch> tsList = new ArrayList<TagSearch>();
				
		if (tags != null)
		{
		for (MessageTag messageTag : tags) {
			// Entries without a definition are skipped because the natural key comes from the
			// definition.
			if (messageTag == null) continue;
			TagDef t = messageTag.getTagdef();
			if (t==null) continue;
			TagSearch s = new TagSearch(messageTag.getValue(), t.getNaturalKey());
			tsList.add(s);
		}
		}
		// Added for every message, so every index entry carries a confidential token with the
		// value true or false.
		tsList.add(new TagSearch(email.isConfidential()?"true":"false", "confidential"));
		//then process the tags in Tags.getIndexingValues()
		indexTags = Tag.getIndexingValues(tsList);
		tags=null;
		return indexTags;
	}

	
}
