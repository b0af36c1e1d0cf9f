// Local replacement for the OpenText Livelink LAPI (com.opentext.api), for development and tests only.
package com.opentext.api;

import java.io.File;

/** A session with a Livelink server, here the local folder that stands for the server. */
public class LLSession
{
	private final File root;

	public LLSession(File root)
	{
		this.root = root;
	}

	public File getRoot()
	{
		return root;
	}
}
