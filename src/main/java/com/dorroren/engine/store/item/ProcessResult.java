/*
 * Carries the resolved message, the new flag, the dates flag and a list of message ids to index as
 * well. The constructors differ only in how that list starts: empty, copied from a given list, or
 * holding one id when it is positive.
 */
package com.dorroren.engine.store.item;

import com.dorroren.dao.social.Message;

import java.util.ArrayList;
import java.util.List;

/*
 * For reporting result of handling an item - is it new (or considered new)
 * and a call to indicate if we should re-apply dates
 */
public class ProcessResult {
	private final Message message;
	private final boolean treatAsNew;
	private final boolean callPopulateDates;
	/**
	 * Package-visible and mutable; getAdditionalIndexitems returns this same list, so callers can
	 * add to it.
	 */
	final List<Long> additionalIndexitems = new ArrayList<Long>();

	public ProcessResult(Message message, boolean treatAsNew, boolean callPopulateDates) {
		this.callPopulateDates = callPopulateDates;
		this.message = message;
		this.treatAsNew = treatAsNew;
	}

	public ProcessResult(Message message, boolean treatAsNew, boolean callPopulateDates,
			List<Long> indexThese) {
		this.callPopulateDates = callPopulateDates;
		this.message = message;
		this.treatAsNew = treatAsNew;
		// A null list throws here, since addAll needs a collection.
		this.additionalIndexitems.addAll(indexThese);
	}

	public ProcessResult(Message message, boolean treatAsNew, boolean callPopulateDates,
			long indexThis) {
		this.callPopulateDates = callPopulateDates;
		this.message = message;
		this.treatAsNew = treatAsNew;

		// Zero or negative ids, such as the -1 NBBRelatedItems uses for brand-new messages, leave
		// the list empty.
		if (indexThis > 0) {
			this.additionalIndexitems.add(indexThis);
		}
	}

	public Message getMessage() {
		return message;
	}

	public boolean isTreatAsNew() {
		return treatAsNew;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProcessResult [message=");
		builder.append(message);
		builder.append(", treatAsNew=");
		builder.append(treatAsNew);
		builder.append("]");
		return builder.toString();
	}

	public boolean isCallPopulateDates() {
		return callPopulateDates;
	}

	public List<Long> getAdditionalIndexitems() {
		return additionalIndexitems;
	}

}
