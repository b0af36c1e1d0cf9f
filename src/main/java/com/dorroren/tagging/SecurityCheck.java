/*
 * Pairs two results of a tag permission check: whether the caller passes security for the scope,
 * and whether it may act on a tag that already exists.
 */
package com.dorroren.tagging;

public class SecurityCheck {
	private final boolean passesSecurity;
	/**
	 * TagDefinition refuses to edit or delete an existing tag when this is false.
	 */
	private final boolean matchesExtantItem;
	public SecurityCheck(boolean secure, boolean extant) {
		passesSecurity = secure;
		matchesExtantItem = extant;
	}
	public boolean isPassesSecurity() {
		return passesSecurity;
	}
	public boolean isMatchesExtantItem() {
		return matchesExtantItem;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SecurityCheck [matchesExtantItem=");
		builder.append(matchesExtantItem);
		builder.append(", passesSecurity=");
		builder.append(passesSecurity);
		builder.append("]");
		return builder.toString();
	}
	
	
}
