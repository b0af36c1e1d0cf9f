/*
 * Condition type for message bodies built on AbstractStandardCondition: matches asks
 * getValueToMatch for candidate strings and applies the shared operator test to each. It
 * advertises no fields and accepts the nine standard text operators for any field.
 */
package com.dorroren.tagging.rules.impl;

import com.dorroren.dao.RTNMessage;
import com.dorroren.tagging.rules.exceptions.RuleEngineConditionException;
import com.dorroren.tagging.rules.interfaces.IMessageBodyCondition;
import com.pelvidex.archive.ASDoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link IMessageBodyCondition}.
 * <p>
 * Available fields:
 * <ul>
 * <li>none</li>
 * </ul>
 * 
 */
public class MessageBodyCondition extends AbstractStandardCondition implements IMessageBodyCondition
{

	/**
	 * {@inheritDoc}
	 */
	public boolean matches(RTNMessage message, ASDoc asDoc) throws RuleEngineConditionException
	{
		List<String> value = getValueToMatch(getFieldName(), message, asDoc);
		// A null or empty candidate list ends the check with false before any operator is applied.
		if (value == null || value.isEmpty())
			return false;
		// The first candidate that passes valueMatches returns true, and later candidates are not
		// examined.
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
	
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> getListOfFields()
	{
		// Returns the shared immutable empty list from Collections.
		return Collections.emptyList();
	}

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
		// The field argument is not consulted.
		return Collections.unmodifiableList(OPERATORS);
	}

}
