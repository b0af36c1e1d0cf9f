package com.dorroren.tagging.rules.impl;

import com.dorroren.dao.RTNMessage;
import com.dorroren.tagging.rules.exceptions.RuleEngineActionException;
import com.dorroren.tagging.rules.interfaces.Action;
import com.dorroren.tagging.rules.interfaces.ActionResult;

/**
 * Base Action implementation. All implementations should extend this class.
 * <p>
 * Contains logic to determine the order in which this action should be performed.
 * 
 */
public abstract class AbstractBaseAction implements Action {

    /**
     * Volatile so an order set on one thread is seen by threads running the action. Defaults to 0.
     */
    private volatile int order = 0;

    /**
     * {@inheritDoc}
     */
    public void setOrder(int newOrder) {
        order = newOrder;
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(Action o) {
        // Orders are compared, not subtracted, so extreme values such as Integer.MIN_VALUE cannot
        // overflow. Only the order is compared, so two actions with equal orders compare as 0.
        if (getOrder() != o.getOrder()) {
            return (getOrder() > o.getOrder() ? 1 : -1);
        }
        return 0;
    }

    @Override
    public String toString() {
        return "AbstractBaseAction [order=" + order + "]";
    }

    /**
     * {@inheritDoc}
     */
    public int getOrder() {
        return order;
    }

    @Override
    public abstract ActionResult performAction(RTNMessage message) throws RuleEngineActionException;

}
