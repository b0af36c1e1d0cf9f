/*
 * Holds one tag or untag request: the message IDs to act on, the tag definition, whether child
 * messages are added, and the resolver that checks each message. TagMessage reads all four while
 * it works through the request in batches.
 */
package com.dorroren.tagging;

import com.dorroren.dao.RTNID;
import com.dorroren.dao.social.TagDef;

import java.util.List;

public class ApplyRemoveTag {
	
	private final List<RTNID> messageDBIDs;
	private final TagDef tagDefinition;
	private final boolean includeChildren;
	private final TagDefinitionResolver resolver;
	
	public ApplyRemoveTag(List<RTNID> list, TagDef tagDefinition, boolean includeChildren, TagDefinitionResolver resolver) {
		super();
		// The list is stored as given, not copied, so later changes by the caller show through.
		this.messageDBIDs = list;
		this.tagDefinition = tagDefinition;
		this.includeChildren = includeChildren;
		this.resolver = resolver;
	}
	
	public List<RTNID> getMessageDBIDs() {
		return messageDBIDs;
	}
	
	public boolean isIncludeChildren() {
		return includeChildren;
	}
	
	public TagDefinitionResolver getResolver() {
		return resolver;
	}

	@Override
	public String toString() {
		final int maxLen = 10;
		StringBuilder builder = new StringBuilder();
		builder.append("ApplyRemoveTag [includeChildren=");
		builder.append(includeChildren);
		builder.append(", messageDBIDs=");
		// Prints at most the first 10 IDs; with 250 IDs only entries 0 to 9 appear.
		builder.append(messageDBIDs != null ? messageDBIDs.subList(0,
				Math.min(messageDBIDs.size(), maxLen)) : null);
		builder.append(", resolver=");
		builder.append(resolver);
		builder.append(", tagDefinition=");
		builder.append(tagDefinition);
		builder.append("]");
		return builder.toString();
	}

	public TagDef getTagDefinition() {
		return tagDefinition;
	}
	
}
