/*
 * Creates, looks up and deletes tag definitions through a TagDao on a session the caller supplies.
 * A TagDefinitionResolver is asked for permission before any create, edit or delete. The class
 * also merges global and group definitions from TagCache with the resolver's user definitions. The
 * caller owns the session and its transaction, and nothing here commits.
 */
package com.dorroren.tagging;

import com.dorroren.caching.UUIDCache;
import com.dorroren.cfg.model.InternalUID;
import com.dorroren.dao.social.TagDef;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.message.dao.TagDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class TagDefinition {

	private final Session session;
	public TagDefinition(Session session)
    {
       this.session = session; 
    }
   

    public TagDef setOrCreate(TagDef byExample, TagDefinitionResolver resolver)
    {
        // Returns null without any lookup when the example, its natural key or its creator is
        // missing.
        if (byExample == null) return null;
        if (StringUtils.isEmpty(byExample.getNaturalKey())) return null;
        if (byExample.getCreator() == null) return null;
        TagDef tagDef = this.getTagDao().getByNaturalKey(byExample.getNaturalKey());
        
        // An existing tag's scope takes priority over the example's: if the stored tag has scope 2
        // and the example has scope 0, the check runs with 2.
        int scope = tagDef==null?byExample.getScope():tagDef.getScope();
        
        SecurityCheck check = resolver.canAddEditRemoveTags(scope, byExample.getNaturalKey());
        
        if (!check.isPassesSecurity()){
        	return null;
        }
        if (tagDef == null)
        {
            tagDef = new TagDef();
            tagDef.setScope(scope);
            tagDef.setCreated(System.currentTimeMillis());
            tagDef.setNaturalKey(byExample.getNaturalKey());
            tagDef.setCreator(byExample.getCreator());
            tagDef.setFieldtype(byExample.getFieldtype());
            tagDef.setType(byExample.getType());
            tagDef.setSubtype(byExample.getSubtype());
            tagDef.setVisible(byExample.isVisible());
        }else{
        	if (check.isMatchesExtantItem()){
				//do nothing
        	}else{
        		return null;
        	}
        }
        
        // On an existing tag only the name and comment change; type, scope, creator and visibility
        // stay as stored.
        tagDef.setComment(byExample.getComment());
        tagDef.setName(byExample.getName());

        // Saved in both cases; the write reaches the database when the caller flushes or commits.
        session.save(tagDef);
        return tagDef;
    }

    public TagDef getTagDefinitionFromNaturalID(String naturalKey) {
        return this.getTagDao().getByNaturalKey(naturalKey);
    }
    public Set<Long> getTagIDsApplied(List<Long> emailIDList)
    {
        return getTagDao().getAppliedTagIDs(emailIDList);
    }

    public TagDef newTagDefinition(InternalUID iuid, String name, int scope)
    {
        return newTagDefinition(iuid, name, scope, 0);
    }
    public TagDef newTagDefinition(InternalUID iuid, String name, int scope, int type)
    {
        // Looks up or creates the owner mapping in this session; the returned TagDef itself is not
        // saved.
        UUIDMapping owner = UUIDCache.getOrFetchOrCreateUUIDMapping(iuid.getInternalUID(), (short) 0, session);
        TagDef tag = new TagDef(scope,owner, type, name);
        return tag;
    }
    private TagDao getTagDao() {
        return new TagDao(this.session);
    }
    

    public int deleteTagDefinition(TagDef tag, TagDefinitionResolver resolver) {
        return deleteTagDefinitionByNaturalID(tag.getNaturalKey(),resolver);
    }
    /**
     * Returns -1 when no tag has this key, -2 when either check flag is false, and otherwise the
     * scope of the removed tag.
     */
    public int deleteTagDefinitionByNaturalID(String naturalKey, TagDefinitionResolver resolver){


        TagDef t = getTagDao().getByNaturalKey(naturalKey);

        if (t!=null){
        	SecurityCheck secure = resolver.canAddEditRemoveTags(t.getScope(),t.getNaturalKey());
        	if (!secure.isPassesSecurity()){
        		return -2; // permission denied
        	}
        	if (!secure.isMatchesExtantItem())
        	{
        		return -2; // permission denied
        	}
        	getTagDao().removeTag(t);
	    	return t.getScope();
        }else{
        	return -1; // no such tag
        }
    }

	public List<TagDef> getGlobalGroupAndUserDefinitionsForUser(
			final InternalUID internalGroupUID, TagDefinitionResolver userTagResolver) {

		List<TagDef> globalTags = getGlobalDefinitions();
		List<TagDef> userTags = getUserDefinitions(userTagResolver);
		List<TagDef> groupTags = getGroupDefinitions(internalGroupUID);

		// The order is global, then user, then group, and duplicates are not removed.
		List<TagDef> result = new ArrayList<TagDef>();
		result.addAll(globalTags);
		// resolvers may return null when there are no user tags
		if (userTags != null) {
			result.addAll(userTags);
		}
		result.addAll(groupTags);

		return result ;
	}

	public List<TagDef> getGroupDefinitions(
			final InternalUID internalGroupUID) {
		return TagCache.getInstance().getGroupTagDefinitions(internalGroupUID);
	}

	public List<TagDef> getUserDefinitions(TagDefinitionResolver userTagResolver) {
		return userTagResolver.resolve();
	}

	public List<TagDef> getGlobalDefinitions() {
		return TagCache.getInstance().getGlobalTagDefinitions();
	}
}
