package com.dorroren.tagging.rules.impl;

import com.dorroren.dao.RTNMessage;
import com.dorroren.tagging.rules.constraints.PhraseConstraint;
import com.dorroren.tagging.rules.constraints.TextPhraseConstraint;
import com.dorroren.tagging.rules.engine.RuleEngine;
import com.dorroren.tagging.rules.exceptions.RuleEngineConditionException;
import com.dorroren.tagging.rules.interfaces.Condition;
import com.dorroren.tagging.rules.interfaces.StandardCondition;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.regex.Pattern;

/**
 * Base implementation of a {@link StandardCondition}. All implementations should extend this class.
 * <p>
 * Contains logic to compare a value and order the {@link StandardCondition}
 * 
 * 
 */
public abstract class AbstractStandardCondition implements StandardCondition
{
	protected static final MNLogger log = MNLoggerImpl.getMNLogger(AbstractStandardCondition.class);
	/**
	 * Volatile so values set during configuration are seen by evaluating threads. The three fields
	 * are not updated together as a unit.
	 */
	private volatile String fieldName;
	/**
	 * One of the OP_ codes below; codes of 20 and above are the negated forms.
	 */
	private volatile int fieldOperator;
	private volatile String fieldPhrase;

	@Override
	public String toString()
	{
		return "AbstractStandardCondition [fieldName=" + fieldName + ", fieldOperator=" + fieldOperator + ", fieldPhrase=" + fieldPhrase + ", order="
				+ order + "]";
	}

	private volatile int order = 0;

	public static final int OP_BEGINS_WITH = 0;
	public static final int OP_CONTAINS = 1;
	public static final int OP_ENDS_WITH = 2;
	public static final int OP_GLOB = 3;
	public static final int OP_EQUALS = 4;
	public static final int OP_LESS = 5;
	public static final int OP_GREATER = 6;
	public static final int OP_GTE = 7;
	public static final int OP_LTE = 8;
	/**
	 * OP_REGEX is below 20, so it is never read as negated; 39 would act as its negated form,
	 * though no constant names it.
	 */
	public static final int OP_REGEX = 19;

	/**
	 * Each negated code is its positive code plus 20, and valueMatches depends on that offset.
	 */
	public static final int OP_NOTBEGINS_WITH = 20;
	public static final int OP_NOTCONTAINS = 21;
	public static final int OP_NOTENDS_WITH = 22;
	public static final int OP_NOTGLOB = 23;
	public static final int OP_NOTEQUALS = 24;
	public static final int OP_NOTLESS = 25;
	public static final int OP_NOTGREATER = 26;
	public static final int OP_NOTGTE = 27;
	public static final int OP_NOTLTE = 28;

	/**
	 * @return the fieldName
	 */
	public String getFieldName()
	{
		return fieldName;
	}

	/**
	 * @param fieldName the fieldName to set
	 */
	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	/**
	 * @return the fieldOperator
	 */
	public int getFieldOperator()
	{
		return fieldOperator;
	}

	/**
	 * @param fieldOperator the fieldOperator to set
	 */
	public void setFieldOperator(int fieldOperator)
	{
		this.fieldOperator = fieldOperator;
	}

	/**
	 * @return the fieldPhrase
	 */
	public String getFieldPhrase()
	{
		return fieldPhrase;
	}

	/**
	 * @param fieldPhrase the fieldPhrase to set
	 */
	public void setFieldPhrase(String fieldPhrase)
	{
		this.fieldPhrase = fieldPhrase;
	}

	/**
	 * Given an operator and value, checks if the value compared to the
	 * operator+phrase combo matches.
	 * 
	 * @param operator
	 * @param phrase
	 * @param valueToCompareTo
	 * @return
	 */
	protected boolean valueMatches(int operator, String phrase, String valueToCompareTo)
	{
		if (RuleEngine.DEBUG)
			log.info("valueMatches: " + operator + " " + phrase + " compared to " + valueToCompareTo);
		// An empty value or phrase returns false before negation, so negated operators return
		// false here too.
		if (StringUtils.isEmpty(valueToCompareTo))
			return false;
		if (StringUtils.isEmpty(phrase))
			return false;
		boolean result = false;
		int op = operator;
		// Example: OP_NOTCONTAINS (21) becomes OP_CONTAINS (1), and the result is inverted.
		boolean negative = op >= 20;
		if (negative)
			op -= 20;
		switch (op)
		{
		case OP_BEGINS_WITH:
			// These operators are built as globs, so '*' and '?' in the phrase act as wildcards,
			// not literal characters.
			result = globMatch(phrase + "*", valueToCompareTo);
			break;
		case OP_CONTAINS:
			result = globMatch("*" + phrase + "*", valueToCompareTo);
			break;
		case OP_ENDS_WITH:
			result = globMatch("*" + phrase, valueToCompareTo);
			break;
		case OP_GLOB:
			result = globMatch(phrase, valueToCompareTo);
			break;
		case OP_EQUALS:
			// The whole value must equal the phrase, ignoring case.
			result = phrase.equalsIgnoreCase(valueToCompareTo);
			break;
		case OP_REGEX:
			// Compiled on every call. The whole value must match, not just a part of it. An
			// invalid phrase throws PatternSyntaxException, which is not caught.
			Pattern pattern = Pattern.compile(phrase, Pattern.CASE_INSENSITIVE);
			result = pattern.matcher(valueToCompareTo).matches();
			break;
		// Codes without a case, including the less/greater ones, return false, and their negated
		// forms also return false.
		default:
			negative = false;
		}
		if (RuleEngine.DEBUG)
			log.info("valueMatchesResult: " + (negative ? !result : result));
		if (negative)
			return !result;
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getOrder()
	{
		return order;
	}

	/**
	 * {@inheritDoc}
	 */
	public int compareTo(Condition o)
	{
		// Orders are compared, not subtracted, so extreme values cannot overflow.
		if (getOrder() != o.getOrder())
		{
			return (getOrder() > o.getOrder() ? 1 : -1);
		}
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setOrder(int newOrder)
	{
		this.order = newOrder;
	}

	/**
	 * Very Quick and dirty glob implementation.... Glob Match a string with
	 * "*"'s and "?"'s
	 * 
	 * @param globPattern
	 * @param text
	 * @return
	 */
	public static boolean globMatch(String globPattern, String text)
	{
		// Splits at the first '*': the text before it must match position by position, then the
		// rest is tried against every remaining suffix. Example: "*en*" against "sender" has an
		// empty prefix, and "en*" then matches the suffix "ender". Neither argument may be null.
		String glob = globPattern;
		String rest = null;
		int pos = glob.indexOf('*');
		if (pos != -1)
		{
			rest = glob.substring(pos + 1);
			glob = glob.substring(0, pos);
		}
		// Check the initial section which contains no wildcards
		if (glob.length() > text.length())
			return false;
		for (int i = 0; i < glob.length(); i++)
		{
			// '?' matches any single character; other characters compare one at a time, ignoring
			// case.
			if ((glob.charAt(i) != '?') && (!glob.substring(i, i + 1).equalsIgnoreCase(text.substring(i, i + 1))))
				return false;
		}
		// With no '*' left, the lengths must be equal, so "a?c" matches "abc" but not "abcd".
		if (rest == null)
			return (glob.length() == text.length());
		// The loop runs up to text.length() so the rest can match the empty suffix, which lets a
		// trailing '*' match nothing. Several '*' make the recursion try many splits.
		for (int i = glob.length(); i <= text.length(); i++)
			if (globMatch(rest, text.substring(i)))
				return true;
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public abstract boolean matches(RTNMessage message, ASDoc asDoc) throws RuleEngineConditionException;

	/**
	 * returns a text phrase constraint for a field/op
	 */
	public PhraseConstraint getPhraseConstraintsForFieldAndOperator(String field, String operator)
	{
		// Default for every field and operator; subclasses override this for fields that need
		// another constraint.
		return new TextPhraseConstraint(1, 0, field); // default implementation
	}

	public static void main(String[] args) throws Exception
	{
		// Prints true, as in the example on globMatch.
		System.out.println(globMatch("*en*", "sender"));
	}
}
