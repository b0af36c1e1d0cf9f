package com.dorroren.tagging;

import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.TagDef;

import java.util.List;

import org.hibernate.Session;

/**
 * The resolver is responsible for resolving which tags can be seen.
 * It also handles access control for applying and editing tags.
 */
public interface TagDefinitionResolver {

	/**
	 * returns tags that are available to the user - this method may return null rather than an empty list depending on the
	 * implementation of this interface and the desire to implement custom filtering.  Do not make any assumptions about non-null lists
	 * being empty.
	 * 
	 * @return A list of tags, or null.
	 */
	public List<TagDef> resolve();

	
	/**
	 * Clear the cache.
	 */
	public void clear();
	
	/**
	 * if the tagdef is ok to apply to the given message.
	 * @param toApply
	 * @param mess
	 * @param transaction
	 * @return true if the tag may be applied
	 */
	public boolean okToApply(TagDef toApply, RTNMessage mess, Session transaction);
    
	/**
	 * true if ok to see the tag.
	 * @param toApply
	 * @param mess
	 * @param transaction
	 * @return true if the tag may be seen
	 */
	public boolean okToSee(TagDef toApply, RTNMessage mess, Session transaction);
	
	/**
	 * Determine if the user can add or edit or remove these types of tags.
	 * @param scope
	 * @param tagdefNaturalKey
	 * @return <ul><li>Account returns true if the user can tag one of their own messages or edit a personal tag or remove it.</li>
	 *              <li>Group returns true if the user can tag a group message or edit a group tag or remove it</li>
	 *              <li>Global returns true if the user can edit the global tag.</li></ul>
	 */
	public SecurityCheck canAddEditRemoveTags(int scope, String tagdefNaturalKey);
}
