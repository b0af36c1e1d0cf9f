// Local replacement for the OpenText Livelink LAPI (com.opentext.api), for development and tests only.
// The FS archive module counts as installed when <server folder>/fsarchive.properties exists; its
// entries are the provider configuration.
package com.opentext.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Calls of the FS archive module. */
public class FSARCHIVE
{
	/** Status Livelink answers when the module is not installed. */
	private static final int MODULE_NOT_INSTALLED = -2147482648;
	private static final int ERROR = -1;

	private final LLSession session;

	public FSARCHIVE(LLSession session)
	{
		this.session = session;
	}

	public int GetProviderConfig(LLValue config)
	{
		File f = new File(session.getRoot(), "fsarchive.properties");
		if (!f.isFile())
			return MODULE_NOT_INSTALLED;
		Properties p = new Properties();
		try
		{
			InputStream in = new FileInputStream(f);
			try
			{
				p.load(in);
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			return ERROR;
		}
		config.setAssoc();
		for (String name : p.stringPropertyNames())
			config.add(name, p.getProperty(name));
		return 0;
	}
}
