/*
 * Tests a rule against message header data and archive metadata: getValueToMatch turns the chosen
 * field into one or more strings, and matches succeeds if any of them passes the shared
 * valueMatches operator test. Besides the six advertised fields it also reads itemType and
 * boxType, which, like private, are limited to is and isnot and get their own phrase constraints.
 */
package com.dorroren.tagging.rules.impl;

import com.dorroren.dao.RTNAddress;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Message;
import com.dorroren.tagging.rules.constraints.PhraseConstraint;
import com.dorroren.tagging.rules.constraints.PrivateConstraint;
import com.dorroren.tagging.rules.constraints.TextPhraseConstraint;
import com.dorroren.tagging.rules.engine.RuleEngine;
import com.dorroren.tagging.rules.engine.RuleUtils;
import com.dorroren.tagging.rules.exceptions.RuleEngineConditionException;
import com.dorroren.tagging.rules.interfaces.IMessageMetaCondition;
import com.dorroren.tagging.rules.interfaces.StandardCondition;
import com.pelvidex.archive.ASDoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link IMessageMetaCondition}.
 * <p>
 * Available fields:
 * <ul>
 * <li>from</li>
 * <li>subject</li>
 * <li>senderDomain</li>
 * <li>private</li>
 * <li>categories</li>
 * <li>recipients</li>
 * </ul>
 * 
 */
public class MessageMetaCondition extends AbstractStandardCondition implements IMessageMetaCondition
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean matches(RTNMessage message, ASDoc asDoc) throws RuleEngineConditionException
	{
		List<String> value = getValueToMatch(getFieldName(), message, asDoc);
		if (RuleEngine.DEBUG)
			log.info("valueToMatch: " + value);
		if (value == null || value.isEmpty())
			return false;
		// Any one candidate passing is enough, so a rule on from matches on either the display
		// name or the address.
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
		if ("subject".equals(fieldName))
		{
			result.add(message.getName());
			return result;
		}
		else if ("from".equals(fieldName))
		{
			// Both the display form and the raw address are candidates; a display of "display" and
			// a sender of "sender" give two values to test.
			result.add(message.getSenderDisplay());
			result.add(message.getSender());
			return result;
		}
		else if ("senderDomain".equals(fieldName))
		{
			result.add(message.getSenderDomain());
			return result;
		}					
		else if ("itemType".equals(fieldName))
		{
			// Concatenation with an empty string renders the subtype and box type as text for
			// is/isnot comparisons.
			result.add(message.getSubtype() + ""); 
			return result;
		}
		else if ("boxType".equals(fieldName))
		{
			result.add(message.getBoxType() + "");
			return result;
		}
		else if ("categories".equals(fieldName))
		{
			// categories and private read the archive document's metadata, so asDoc must be
			// non-null for them; the other fields use only the message.
			result.add(asDoc.getMeta().getProperty("categories"));
			return result;
		}
		else if ("private".equals(fieldName))
		{
			// The status property defaults to an empty string, so a missing status gives "false",
			// while a status containing private anywhere, such as "private", gives "true".
			boolean isPrivate = asDoc.getMeta().getProperty("status", "").indexOf("private") >= 0;
			result.add(isPrivate + "");
		}
		else if ("recipients".equals(fieldName))
		{
			// Each recipient contributes its display and its mail address, and a null recipient
			// set yields an empty list and so no match.
			Set<RTNAddress> recipients = message.getRecipients();
			if (recipients != null)
			{
				for (RTNAddress recipient : recipients)
				{
					result.add(recipient.getRecipientDisplay());
					result.add(recipient.getRecipientMail());
				}
			}
			return result;
		}
		return result;
	}

	private static final List<String> fields;
	static
	{
		// @formatter:off
		fields = Arrays.asList(new String[] { 
				"from",
				"subject", 
				"senderDomain", 
				"private", 
				"categories", 
				"recipients" });
		// @formatter:on
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> getListOfFields()
	{
		return Collections.unmodifiableList(fields);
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
	 * Operators for fields holding a single coded or boolean value.
	 */
	private static final List<String> R_OPERATORS; //reduced operator set
	static
	{
		// @formatter:off
		R_OPERATORS = Arrays.asList(new String[] { "is",
				 								 "isnot" });				 								 
		// @formatter:on
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> getValidOperatorsForField(String field)
	{
		// field must be non-null because equals is called on it; boxType, itemType and private get
		// only is and isnot.
		if (field.equals("boxType"))
			return Collections.unmodifiableList(R_OPERATORS); 
		else if (field.equals("itemType"))
		return Collections.unmodifiableList(R_OPERATORS); 
		else if (field.equals("private"))
			return Collections.unmodifiableList(R_OPERATORS);		
		return Collections.unmodifiableList(OPERATORS);
	}

	/**
	 * These shared constraint instances are reused for every lookup, whereas private gets a new
	 * PrivateConstraint on each call.
	 */
	private static final PhraseConstraint itemConstraint = new TextPhraseConstraint("itemType");
	private static final PhraseConstraint boxConstraint = new TextPhraseConstraint("boxType");
	
	@Override
	public PhraseConstraint getPhraseConstraintsForFieldAndOperator(String field, String operator) 
	{ 
		if (field.equals("boxType"))
			return boxConstraint;
		if (field.equals("itemType"))
			return itemConstraint;
		if (field.equals("private"))
			return new PrivateConstraint();
		return super.getPhraseConstraintsForFieldAndOperator(field, operator);
	}
	
	/**
	 * Hand-run check: it builds a from condition with a contains operator and phrase en, then
	 * tests a message with a null archive document. If the condition is a MessageMetaCondition and
	 * the operator maps to the contains code, "sender" matches the glob *en* and true is printed.
	 */
	public static void main(String[] args) throws Exception
	{
		StandardCondition c = RuleUtils.INSTANCE.getConditionForField("from");
		c.setFieldName("from");
		c.setFieldOperator(RuleUtils.INSTANCE.convertConditionStringToInt("contains"));
		c.setFieldPhrase("en");
		Message m = new Message();
		m.setSender("sender");
		m.setSenderDisplay("display");
		System.out.println(c.matches(m, null));
	}
}
