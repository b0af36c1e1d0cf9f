package com.dorroren.tagging.rules.interfaces;

import com.dorroren.dao.RTNMessage;
import com.dorroren.tagging.rules.exceptions.RuleEngineActionException;

/**
 * An action a rule runs on a message once its conditions hold. Its ActionResult tells the caller
 * whether later rules should stop.
 */
public interface Action extends Comparable<Action> {

	/**
	 * 
	 * @return the display order for the action
	 */
	public int getOrder();
	/**
	 * Order the actions for presentation
	 * @param order
	 */
	public void setOrder(int order);
	/**
	 * A human readable representation of the action
	 * @return
	 */
	public String actionToString();
	/**
	 * Called to perform the action if conditions for firing are met
	 * @param mailMessage
	 * @return an action result
	 * @throws RuleEngineActionException
	 */
	public ActionResult performAction(RTNMessage mailMessage) throws RuleEngineActionException;

	
}
