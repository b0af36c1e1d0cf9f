/*
 * Tests a rule against the names of a message's attachments: getValueToMatch collects one name per
 * attachment, and matches applies the shared valueMatches operator logic to each, succeeding on
 * the first hit.
 */
package com.dorroren.tagging.rules.impl;

import com.dorroren.dao.RTNAttachment;
import com.dorroren.dao.RTNMessage;
import com.dorroren.tagging.rules.engine.RuleEngine;
import com.dorroren.tagging.rules.exceptions.RuleEngineConditionException;
import com.dorroren.tagging.rules.interfaces.IMessageAttachmentCondition;
import com.pelvidex.archive.ASDoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link IMessageAttachmentCondition}.
 * <p>
 * Available fields:
 * <ul>
 * <li>filename</li>
 * </ul>
 * 
 */
public class MessageAttachmentCondition extends AbstractStandardCondition implements IMessageAttachmentCondition
{

	/**
	 * {@inheritDoc}
	 */
	public boolean matches(RTNMessage message, ASDoc asDoc) throws RuleEngineConditionException
	{
		// asDoc is passed along but never read by this class, so it may be null.
		List<String> value = getValueToMatch(getFieldName(), message, asDoc);
		if (RuleEngine.DEBUG)
			log.info("valueToMatch: " + value);
		if (value == null || value.isEmpty())
			return false;
		// Any single matching name is enough, so with a negated operator one name failing the
		// positive test suffices: notcontains "pdf" matches a message holding a.pdf and b.txt,
		// because b.txt fails contains and is negated to true.
		for (String v : value)
		{
			if (valueMatches(getFieldOperator(), getFieldPhrase(), v))
				return true;
		}
		return false;
	}

	/**
	 * Dynamically returns the value to compare against.
	 */
	private List<String> getValueToMatch(String fieldName, RTNMessage message, ASDoc asDoc)
	{
		List<String> result = new ArrayList<String>();		
		// Only "filename" is recognised; any other field name returns the empty list, which
		// matches treats as no match.
		if ("filename".equals(fieldName))
		{
			Set<RTNAttachment> attachments = message.getAttachments();
			// A null attachment set is treated like an empty one.
			if (attachments != null)
			for (RTNAttachment attachment : attachments)
			result.add(attachment.getName());
			return result;
		}		
		return result;
	}

	private static final List<String> fields;
	static
	{
		// @formatter:off
		fields = Arrays.asList(new String[] { 
				"filename" });
		// @formatter:on
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> getListOfFields()
	{
		return Collections.unmodifiableList(fields);
	}

	/**
	 * The same nine operators apply to every field.
	 */
	private static final List<String> OPERATORS;
	static
	{
		// @formatter:off
		OPERATORS = Arrays.asList(new String[] { "starts", 
				 								 "notstarts",
				 								 "contains", 
				 								 "notcontains",
				 								 "ends", 
				 								 "notends", 
				 								 "is",
				 								 "isnot",
				 								 "regex" });
		// @formatter:on
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> getValidOperatorsForField(String field)
	{
		return Collections.unmodifiableList(OPERATORS);
	}

}
