// Local replacement for the OpenText EasyLAPI library (com.opentext.ll), for development and tests only.
package com.opentext.ll;

import java.util.ArrayList;
import java.util.List;

/** A folder chosen as the place to archive e-mails to. */
public class LLLocation
{
	private int volID;
	private final int folderID;

	public LLLocation(int volID, int folderID)
	{
		this.volID = volID;
		this.folderID = folderID;
	}

	/** A project is a volume of its own: its content lives in volume -projectID. */
	public void swapIfProjectFolder(EasyLAPI lapi)
	{
		if (lapi.readInfo(lapi.dir(folderID)).toInteger("SubType") == EasyLAPI.SUBTYPE_PROJECT)
			volID = -folderID;
	}

	/** Creates the folders of llDoc.dirPath (without its first element, the mailbox) below this location. */
	public int getOrCreateEmailFolderFromLocation(EasyLAPI lapi, LLDoc llDoc, String comment)
	{
		List<String> names = new ArrayList<String>();
		for (String s : llDoc.dirPath.split("[\\\\/]+"))
		{
			if (s.trim().length() > 0)
				names.add(s);
		}
		if (!names.isEmpty())
			names.remove(0);
		int id = lapi.getOrCreateSubFolder(volID, folderID, names.toArray(new String[names.size()]));
		lapi.setComment(id, comment);
		return id;
	}
}
