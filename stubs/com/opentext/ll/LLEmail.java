// Local replacement for the OpenText EasyLAPI library (com.opentext.ll), for development and tests only.
package com.opentext.ll;

import com.opentext.api.LLValue;

/** Personal e-mail volumes and the e-mail properties of archived mails. */
public class LLEmail
{
	public static int getPersonalEmailVolumeID(EasyLAPI lapi, String user)
	{
		lapi.personalWorkspace(user);
		int root = lapi.findVolume(EasyLAPI.emailVolumePath(user));
		if (root < 0)
			throw new LLStatusException("user " + user + " has no personal e-mail volume", null);
		return -root;
	}

	public static void createPersonalEmailVolume(EasyLAPI lapi, String user)
	{
		lapi.personalWorkspace(user);
		if (lapi.findVolume(EasyLAPI.emailVolumePath(user)) >= 0)
			throw new LLStatusException("user " + user + " already has a personal e-mail volume", null);
		lapi.createVolume(EasyLAPI.emailVolumePath(user), EasyLAPI.SUBTYPE_EMAIL_VOLUME, "E-Mail");
	}

	/** Records the mail's header values in the ExtendedData of the mail's folder. */
	public static void setEmailProperties2Retain(EasyLAPI lapi, LLDoc llDoc, int folderID, int hasAttachments)
	{
		LLValue ed = new LLValue().setAssoc();
		ed.add("OTEmailSubject", llDoc.subject);
		ed.add("OTEmailFrom", llDoc.from);
		ed.add("OTEmailTo", llDoc.to);
		ed.add("OTEmailCC", llDoc.cc);
		ed.add("OTEmailMsgID", llDoc.msgID);
		ed.add("OTEmailSentDate", llDoc.createdDate);
		ed.add("OTEmailReceivedDate", llDoc.modifiedDate);
		ed.add("OTEmailHasAttachments", Integer.valueOf(hasAttachments));
		LLValue update = new LLValue().setAssoc();
		update.setValue("ExtendedData", ed);
		lapi.updateInfo(lapi.dir(folderID), update);
	}

	/** Marks the document as the main mail of the compound e-mail (its folder). */
	public static void setCompoundEmailMainMail(EasyLAPI lapi, LLObject mail)
	{
		LLValue update = new LLValue().setAssoc();
		update.setInteger("MainMailID", mail.getObjID());
		lapi.updateInfo(lapi.dir(mail.getParentID()), update);
	}
}
