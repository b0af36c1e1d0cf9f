// Local replacement for the OpenText EasyLAPI library (com.opentext.ll), for development and tests only.
package com.opentext.ll;

import java.util.Date;

/** The values of an e-mail item to be archived in Livelink. */
public class LLDoc
{
	public String archiver;
	public String category;
	public String cc;
	public Date createdDate;
	public String creator;
	public String dirPath;
	public String docID;
	public String fileName;
	public int folderID;
	public String from;
	public String mainMsgID;
	public Date modifiedDate;
	public String msgID;
	public String selectedFolder;
	public String serverName;
	public int size;
	public String subject;
	public String submailPath;
	public String to;
	public int volID;
	public String volume;
	public String zid;
}
