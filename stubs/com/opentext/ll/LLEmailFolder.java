// Local replacement for the OpenText EasyLAPI library (com.opentext.ll), for development and tests only.
package com.opentext.ll;

/** Creates the folder path of an e-mail in a volume. */
public class LLEmailFolder
{
	private final EasyLAPI lapi;

	public LLEmailFolder(EasyLAPI lapi)
	{
		this.lapi = lapi;
	}

	/**
	 * Finds or creates the folders below parentID, one per name; the last one holds the e-mail.
	 * Returns the folder IDs from the last (the e-mail's folder) up to the first.
	 */
	public int[] getOrCreateEmailFolder(int volID, int parentID, String[] folders, LLDoc llDoc, Object comment)
	{
		int[] ids = new int[folders.length];
		int id = parentID;
		for (int i = 0; i < folders.length; i++)
		{
			id = lapi.getOrCreateSubFolder(volID, id, new String[] { folders[i] });
			ids[folders.length - 1 - i] = id;
		}
		if (folders.length == 0)
			return new int[] { parentID };
		lapi.setComment(id, comment);
		return ids;
	}
}
