/*
 * Marks the message confidential and flags it for update, then returns an ActionResult; because
 * that result is a static constant, every call returns the same object.
 */
package com.dorroren.tagging.rules.impl;

import com.dorroren.dao.RTNMessage;
import com.dorroren.tagging.rules.exceptions.RuleEngineActionException;
import com.dorroren.tagging.rules.interfaces.ActionResult;

/**
 * Action used to set the {@link RTNMessage}'s confidential flag.
 * 
 */
public class ConfidentialAction extends AbstractBaseAction
{

	private static final ActionResult ACTION = new ActionResult(false, true, true);

	@Override
	public ActionResult performAction(RTNMessage message) throws RuleEngineActionException
	{
		message.setConfidential(true);
		message.setUpdate(true);
		return ACTION;
	}

	public String actionToString()
	{
		return "confidential";
	}

}
