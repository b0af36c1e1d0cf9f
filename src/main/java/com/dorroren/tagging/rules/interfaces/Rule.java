package com.dorroren.tagging.rules.interfaces;

import java.util.List;

/**
 * A rule engine rule representation.
 *
 */
public interface Rule extends Comparable<Rule>{
	public List<Action> getActions();
	public void setActions(List<Action> actions);
	public List<Condition> getConditions();
	public void setConditions(List<Condition> conditions);
	public String getName();
	public void setName(String name);
	/**
	 * Only the GUID has no setter in this interface, so the implementing class must assign the
	 * identifier, not callers.
	 */
	public String getGUID();
	public boolean isEnabled();
	public void setEnabled(boolean enabled);
	
	/**
	 * The suggested display order for this rule
	 * @return an integer for ordering
	 */
	public int getOrder();
	
	/**
	 * Set display order 
	 * @param order
	 */
	public void setOrder(int order);
}
