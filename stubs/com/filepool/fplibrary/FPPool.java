// Local replacement for the EMC Centera SDK (com.filepool.fplibrary), for development and tests only.
// A pool is the local folder ${stubs.root} (default java.io.tmpdir) + the first address of the pool
// address ("10.0.0.1,10.0.0.2?profile.pea" -> "10.0.0.1"). Capabilities can be turned off in
// <pool folder>/capabilities.properties (e.g. delete.allowed=false); they default to true.
package com.filepool.fplibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Connection to a Centera cluster, here a local folder holding one sub-folder per clip. */
public class FPPool
{
	final File dir;
	private volatile boolean closed;

	public FPPool(String poolAddress) throws FPLibraryException
	{
		String server = poolAddress == null ? "" : poolAddress.split("\\?", 2)[0].split(",")[0].trim();
		if (server.length() == 0)
			throw new FPLibraryException(FPLibraryException.FP_PARAM_ERR, "empty pool address");
		dir = new File(System.getProperty("stubs.root", System.getProperty("java.io.tmpdir")),
				server.replaceAll("[^A-Za-z0-9._-]", "_"));
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new FPLibraryException(FPLibraryException.FP_FILESYS_ERR, "cannot create " + dir);
	}

	/** Application registration, buffer sizes and open strategies only matter to the network client. */
	public static void RegisterApplication(String name, String version)
	{
	}

	public static void setGlobalOption(String name, int value)
	{
	}

	public void setOption(String name, int value)
	{
	}

	public String getCapability(String name, String attribute) throws FPLibraryException
	{
		checkOpen();
		Properties caps = new Properties();
		File f = new File(dir, "capabilities.properties");
		if (f.isFile())
		{
			try
			{
				InputStream in = new FileInputStream(f);
				try
				{
					caps.load(in);
				} finally
				{
					in.close();
				}
			} catch (IOException e)
			{
				throw new FPLibraryException(FPLibraryException.FP_FILESYS_ERR, e);
			}
		}
		return caps.getProperty(name + "." + attribute, "true");
	}

	public void Close() throws FPLibraryException
	{
		checkOpen();
		closed = true;
	}

	void checkOpen() throws FPLibraryException
	{
		if (closed)
			throw new FPLibraryException(FPLibraryException.FP_WRONG_REFERENCE_ERR, "pool is closed");
	}
}
