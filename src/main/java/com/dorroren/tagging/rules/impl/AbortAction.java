package com.dorroren.tagging.rules.impl;

import com.dorroren.dao.RTNMessage;
import com.dorroren.tagging.rules.exceptions.RuleEngineActionException;
import com.dorroren.tagging.rules.interfaces.ActionResult;

/**
 * Aborts/short circuits the rules processing if a rule has performed this action.
 * 
 */
public class AbortAction extends AbstractBaseAction {

    /**
     * One shared result is returned for every message, since it holds no per-message state. Only
     * the first flag is true, and the message is never changed.
     */
    private static final ActionResult ACTION = new ActionResult(true, false, false);

    @Override
    public ActionResult performAction(RTNMessage message) throws RuleEngineActionException {
        return ACTION;
    }

    public String actionToString() {
        return "abort";
    }

}
