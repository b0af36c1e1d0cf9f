/*
 * Matches a rule against address book data: it reads a uuid and an email system from the archive
 * document's metadata, looks up the full entry in ABCache, picks one attribute by field name, and
 * hands it to the shared valueMatches operator logic. A missing id, system, entry or attribute
 * makes the condition false rather than an error.
 */
package com.dorroren.tagging.rules.impl;

import com.dorroren.address.ABEntry;
import com.dorroren.caching.ABCache;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;
import com.dorroren.dao.RTNMessage;
import com.dorroren.tagging.rules.engine.RuleEngine;
import com.dorroren.tagging.rules.exceptions.RuleEngineConditionException;
import com.dorroren.tagging.rules.interfaces.IAddressBookCondition;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link IAddressBookCondition}.
 * <p>
 * Available fields:
 * <ul>
 * <li>uid</li>
 * <li>type</li>
 * <li>first_name</li>
 * <li>last_name</li>
 * <li>mailbox</li>
 * <li>domain_name</li>
 * <li>postoffice_name</li>
 * <li>department</li>
 * <li>displayname</li>
 * <li>email</li>
 * <li>location</li>
 * <li>title</li>
 * </ul>
 * 
 */
public class AddressBookCondition extends AbstractStandardCondition implements IAddressBookCondition
{

	/**
	 * {@inheritDoc}
	 */
	public boolean matches(RTNMessage message, ASDoc asDoc) throws RuleEngineConditionException
	{
		// asDoc and its metadata must be present, since both properties are read before either is
		// checked.
		String internalUUID = asDoc.getMeta().getProperty("uuid");
		String emailSystem = asDoc.getMeta().getProperty("emailSystem");
		if (StringUtils.isEmpty(internalUUID))
			return false;
		if (StringUtils.isEmpty(emailSystem))
			return false;
		// Enum.valueOf throws IllegalArgumentException when emailSystem is not exactly the name of
		// an AddressBookSystemTypes constant, and that exception is not caught here.
		ABEntry abEntry = ABCache.getFullABEntryFromUID(internalUUID, AddressBookSystemTypes.valueOf(emailSystem));
		if (RuleEngine.DEBUG)
			log.info("abEntry from " + internalUUID + " = " + abEntry);
		if (abEntry == null)
			return false;

		String value = getValueToMatch(getFieldName(), abEntry);
		if (RuleEngine.DEBUG)
			log.info("valueToMatch: " + value);
		if (value == null)
			return false;
		// Operator codes of 20 or more are negated forms, and the text comparisons in valueMatches
		// ignore case.
		return valueMatches(getFieldOperator(), getFieldPhrase(), value);
	}

	/**
	 * Dynamically returns the value to compare against.
	 */
	private String getValueToMatch(String fieldName, ABEntry abEntry)
	{
		// A null or unrecognised field name falls through every branch and yields null, which
		// matches rejects.
		if ("uid".equals(fieldName))
		{
			return abEntry.getEmailDescription().getUuid();
		}
		else if ("type".equals(fieldName))
		{
			// Concatenation with an empty string turns the user type into text, so a type of 3 is
			// compared as "3".
			return abEntry.getEmailDescription().getUserType() + "";
		}
		else if ("first_name".equals(fieldName))
		{
			return abEntry.getEmailDescription().getFirstName();
		}
		else if ("last_name".equals(fieldName))
		{
			return abEntry.getEmailDescription().getLastName();
		}
		else if ("mailbox".equals(fieldName))
		{
			// mailbox, domain_name and postoffice_name come from the Gwuser part of the entry;
			// department comes from the entry itself; the rest come from the email description.
			return abEntry.getGwuser().getUserID();
		}
		else if ("domain_name".equals(fieldName))
		{
			return abEntry.getGwuser().getDomain();
		}
		else if ("postoffice_name".equals(fieldName))
		{
			return abEntry.getGwuser().getPostOffice();
		}
		else if ("department".equals(fieldName))
		{
			return abEntry.getDepartment();
		}
		else if ("displayname".equals(fieldName))
		{
			return abEntry.getEmailDescription().getDisplayName();
		}
		else if ("email".equals(fieldName))
		{
			return abEntry.getEmailDescription().getEmailAddress();
		}
		else if ("location".equals(fieldName))
		{
			return abEntry.getEmailDescription().getLocation();
		}
		else if ("title".equals(fieldName))
		{
			return abEntry.getEmailDescription().getTitle();
		}
		return null;
	}

	/**
	 * Field names offered to rule editors; getValueToMatch must recognise each one, or a rule on
	 * that field never matches.
	 */
	private static final List<String> fields;
	static
	{
		// @formatter:off
		fields = Arrays.asList(new String[] { 
				"uid",
				"type",
				"first_name",
				"last_name", 
				"mailbox", 
				"domain_name",
				"postoffice_name", 
				"domain_name",
				"mailbox", 
				"department",
				"displayname", 
				"email", 
				"location",
				"title" });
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
	 * {@inheritDoc}
	 */
	public List<String> getValidOperatorsForField(String field)
	{
		// The field argument is ignored, so every field accepts the same nine operators.
		return Collections.unmodifiableList(OPERATORS);
	}

}
