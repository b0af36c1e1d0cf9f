package com.dorroren.tagging.rules.impl;

import com.dorroren.tagging.rules.interfaces.Action;
import com.dorroren.tagging.rules.interfaces.Condition;
import com.dorroren.tagging.rules.interfaces.Rule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Standard rule: fires its actions when all of its conditions match. Saved to rules.xml by XStream (one element per field).
 */
public class StandardRule implements Rule {

	/**
	 * Fields are volatile because one shared rule object is read by the engine while it may be
	 * edited.
	 */
	private volatile String name;
	/**
	 * A random GUID is assigned when the rule is built; there is no setter.
	 */
	private volatile String guid = UUID.randomUUID().toString();
	private volatile boolean enabled = true;
	private volatile int order = 0;
	/**
	 * The setters store the caller's list itself, so later changes to that list change the rule.
	 */
	private volatile List<Condition> conditions = new ArrayList<Condition>();
	private volatile List<Action> actions = new ArrayList<Action>();

	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGUID() {
		return guid;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Ascending by order. It compares rather than subtracts, so values near Integer.MIN_VALUE or
	 * MAX_VALUE cannot overflow. Equal orders return 0.
	 */
	public int compareTo(Rule o) {
		if (getOrder() != o.getOrder()) {
			return (getOrder() > o.getOrder() ? 1 : -1);
		}
		return 0;
	}

	@Override
	public String toString() {
		return "StandardRule [name=" + name + ", guid=" + guid + ", enabled=" + enabled + ", order=" + order
				+ ", conditions=" + conditions + ", actions=" + actions + "]";
	}
}
