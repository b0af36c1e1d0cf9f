package com.dorroren.dao;

import java.util.Comparator;

/**
 * One part (body text or attachment) of a message; any attachment orders a list of attachments.
 */
public interface RTNAttachment extends Comparator<RTNAttachment> {

	/**
	 * No setters: parts are read-only through this interface.
	 */
	String getName();

	String getContentID();

	String getMajorContentType();

	String getMinorContentType();
}
