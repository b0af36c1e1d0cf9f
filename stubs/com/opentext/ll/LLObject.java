// Local replacement for the OpenText EasyLAPI library (com.opentext.ll), for development and tests only.
package com.opentext.ll;

/** Address of a Livelink object: volume, parent and object ID. */
public class LLObject
{
	private final int volID;
	private final int parentID;
	private final int objID;

	public LLObject(int volID, int parentID, int objID)
	{
		this.volID = volID;
		this.parentID = parentID;
		this.objID = objID;
	}

	public int getVolID()
	{
		return volID;
	}

	int getParentID()
	{
		return parentID;
	}

	public int getObjID()
	{
		return objID;
	}
}
