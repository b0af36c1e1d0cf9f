// Local replacement for the OpenText EasyLAPI library (com.opentext.ll), for development and tests only.
package com.opentext.ll;

import com.opentext.api.LLValue;

/** Object and version information of documents (EasyLAPI.getEasyDoc()). */
public class EasyDoc
{
	private final EasyLAPI lapi;

	EasyDoc(EasyLAPI lapi)
	{
		this.lapi = lapi;
	}

	public LLValue GetObjectInfo(int volID, int objID)
	{
		return lapi.readInfo(lapi.dir(objID));
	}

	/** Stores the given fields; ID, ParentID, VolumeID and Name cannot be changed this way. */
	public void UpdateObjectInfo(int volID, int objID, LLValue info)
	{
		lapi.updateInfo(lapi.dir(objID), info);
	}

	/** Version 0 is the current version. */
	public LLValue GetVersionInfo(int volID, int docID, int version)
	{
		return lapi.readInfo(lapi.versionDir(docID, version));
	}

	public void UpdateVersionInfo(int volID, int docID, int version, LLValue info)
	{
		lapi.updateInfo(lapi.versionDir(docID, version), info);
	}
}
