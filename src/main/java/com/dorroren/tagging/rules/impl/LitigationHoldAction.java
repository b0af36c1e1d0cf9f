package com.dorroren.tagging.rules.impl;

import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Message;
import com.dorroren.tagging.rules.exceptions.RuleEngineActionException;
import com.dorroren.tagging.rules.interfaces.ActionResult;

/**
 * Action used to set the {@link Message}'s litigationhold flag.
 * 
 */
public class LitigationHoldAction extends AbstractBaseAction
{

	private static final ActionResult ACTION = new ActionResult(false, true, true);

	@Override
	public ActionResult performAction(RTNMessage message) throws RuleEngineActionException
	{
		// Only Message instances carry the hold flag. Other message types are left unchanged and
		// not marked for update, yet they get the same result.
		if (message instanceof Message)
		{
			((Message) message).setLitigationHold(true);
			message.setUpdate(true);
		}
		return ACTION;
	}

	/**
	 * Return the value the user sees as the natural key to display.
	 * 
	 * @return
	 */
	public String actionToString()
	{
		return "litigationhold";
	}

}
