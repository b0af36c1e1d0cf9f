/*
 * Resolver that grants every check: any tag may be applied to or seen on any message, and every
 * scope and key gets a SecurityCheck with both flags true.
 */
package com.dorroren.tagging;

import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.TagDef;

import java.util.List;

import org.hibernate.Session;

/**
 * This is a resolver that allows the user to view and apply anything.
 */
public class InsecureTagDefinitionResolver implements TagDefinitionResolver {

	@Override
	public List<TagDef> resolve() {

		// Null means there are no user tags, which callers must expect.
		return null;
	}

	@Override
	public void clear() {


	}

	@Override
	public boolean okToApply(TagDef toApply, RTNMessage message,
			Session transaction) {

		return true;
	}
	
	 

	@Override
	public boolean okToSee(TagDef toApply, RTNMessage message,
			Session transaction) {
		return true;
	}
	
	

	@Override
	public SecurityCheck canAddEditRemoveTags(int scope, String naturalKey) {

		return new SecurityCheck(true,true);
	}

}
