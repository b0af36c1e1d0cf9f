package com.dorroren.tagging.rules.interfaces;

import com.dorroren.dao.RTNMessage;
import com.dorroren.tagging.rules.exceptions.RuleEngineConditionException;
import com.pelvidex.archive.ASDoc;

/**
 * A test a rule applies to a message. matches receives both the RTNMessage and an ASDoc, and an
 * implementation may read either one.
 */
public interface Condition extends Comparable<Condition> {
	/**
	 * Checks if the given message fulfils the condition
	 * @param message
	 * @param asdoc
	 * @return
	 * @throws RuleEngineConditionException
	 */
	public boolean matches(RTNMessage message, ASDoc asdoc) throws RuleEngineConditionException;
	/**
	 * The suggested display order for this condition
	 * @return an integer for ordering
	 */
	public int getOrder();
	
	/**
	 * Set display order 
	 * @param order
	 */
	public void setOrder(int order);
}
