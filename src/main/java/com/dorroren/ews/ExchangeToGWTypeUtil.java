package com.dorroren.ews;

import com.pelvidex.archive.MetaNames;

/**
 * Maps the item types only Exchange has onto the GroupWise type that is stored and dated the same way.
 */
public class ExchangeToGWTypeUtil {

	/**
	 * Positions in MetaNames.itemTypeConstants, looked up once when the class loads. A name that
	 * is not found gives -1.
	 */
	private static final int FAX = MetaNames.itemTypeConstants.indexOf("Fax");
	private static final int VOICEMAIL = MetaNames.itemTypeConstants.indexOf("Voicemail");
	private static final int MAIL = MetaNames.itemTypeConstants.indexOf("Mail");

	/** Fax and voice mail are mail messages to GroupWise; every other type is its own. */
	public static int collapseExchangeToGWType(int subType) {
		if (subType == FAX || subType == VOICEMAIL) {
			return MAIL;
		}
		return subType;
	}
}
