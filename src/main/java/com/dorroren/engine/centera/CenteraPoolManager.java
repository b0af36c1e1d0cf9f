/*
 * Holds one process-wide FPPool behind a singleton and opens it lazily in the synchronized
 * getPool. Selected connection errors are retried, and after each new connection the account's
 * read, write, delete and exist capabilities are tested and cached. Pool addresses are built from
 * a CTConfig according to its authMethod. shutdown closes the shared pool so that the next getPool
 * reconnects, while testPool opens and closes a separate pool that is never cached.
 */
package com.dorroren.engine.centera;

import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;
import com.dorroren.branding.BrandingFactory;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CenteraPoolManager
{
	/**
	 * Passed as the global embedding_threshold option: 100 * 1024 = 102,400.
	 */
	private static final int EMBEDDED_BLOB_THRESHOLD = 100 * 1024;
	private static final MNLogger logger = MNLoggerImpl.getMNLogger(CenteraPoolManager.class);

	/**
	 * Set true only after a successful Close; this flag or a null m_pool makes getPool reconnect.
	 */
	private volatile boolean poolHasClosed = false;

	private volatile FPPool m_pool = null;

	private static final CenteraPoolManager m_instance = new CenteraPoolManager();

	public static final String appVersion = "1.80";

	/**
	 * Registered with the library on each connect and written to every clip's app-name description
	 * attribute by Centera.store.
	 */
	public static final String appName = BrandingFactory.getInstance().getVendorAndProductName();

	private CenteraPoolManager()
	{
	}

	public static CenteraPoolManager getInstance()
	{
		return m_instance;
	}

	/**
	 * Closes the shared pool at most once. m_pool is cleared even when Close fails, so the next
	 * getPool opens a new connection either way.
	 */
	public synchronized void shutdown()
	{
		if (m_pool != null && !poolHasClosed)
		{
			try
			{
				m_pool.Close();
				poolHasClosed = true;
			} catch (FPLibraryException e)
			{
				ErrorHandle.reportError("Centera.closePool", e);
			}
			m_pool = null;
		}
	}

	/**
	 * authMethod 0 gives the bare server, 1 appends "?" and peaPath, and 2 appends name and
	 * secret. For example, server "host" with method 1 and path "/p.pea" gives "host?/p.pea". Any
	 * other value returns an empty string.
	 */
	public String getPoolAddress(CTConfig ctcfg)
	{
		String result = "";
		switch (ctcfg.authMethod)
		{
			case 0:
				result = ctcfg.server.trim();
				break;
			case 1:
				checkPath(ctcfg.peaPath);
				result = ctcfg.server.trim() + "?" + ctcfg.peaPath.trim();
				break;
			case 2:
				result = ctcfg.server.trim() + "?name=" + ctcfg.admin.trim() + ",secret=" + ctcfg.pass.trim();
				break;
		}
		return result;
	}

	/**
	 * Only logs a warning for a path that is missing, is not a file or cannot be read. The address
	 * is still built, and the failure shows up when the pool opens.
	 */
	private void checkPath(String peaPath)
	{
		File peaFile = new File(peaPath);
		if (!peaFile.exists())
		{
			logger.warn(peaPath + " doesn't exist, connection will fail");
			return;
		}

		if (!peaFile.isFile())
		{
			logger.warn(peaPath + " is not a file, connection will fail");
			return;
		}

		if (!peaFile.canRead())
		{
			logger.warn(peaPath + " does not have READ right, connection will fail");
			return;
		}
	}

	/**
	 * Once a pool is open, later calls return it whatever address they pass, so a new address
	 * takes effect only after shutdown. The connect, the retries and the capability checks all run
	 * while holding this object's lock, so concurrent callers wait for them.
	 */
	public synchronized FPPool getPool(String poolAddress) throws FPLibraryException
	{
		if (m_pool == null || poolHasClosed)
		{
			// only the server part is logged, the rest may hold credentials
			int query = poolAddress == null ? -1 : poolAddress.indexOf('?');
			logger.info("Going to connect to centera with address=" + (query < 0 ? poolAddress : poolAddress.substring(0, query)));
			setSharedPoolWithRetry(poolAddress);
			if (m_pool != null)
				checkCapabilities(m_pool);
		}
		return m_pool;
	}

	/**
	 * Makes up to five attempts. Each retryable failure increments retries and, while retries is 4
	 * or less, sleeps 300 ms and tries again, so the fifth failure is rethrown. Non-retryable
	 * errors are rethrown at once, and m_pool is null whenever an exception leaves.
	 */
	private void setSharedPoolWithRetry(String poolAddress) throws FPLibraryException
	{
		int retries = 0;
		while (true)
		{
			try
			{
				m_pool = getIndependentPool(poolAddress);
				poolHasClosed = false;
				return;
			} catch (FPLibraryException e)
			{
				retries++;
				m_pool = null;
				if (retryableConnectionError(e.getErrorCode()))
				{
					if (retries > 4)
						throw e;

					// we are going to retry - log it
					logger.error("Connection Error - Retry", e);

					// and get other threads to wait a bit longer
					try
					{
						Thread.sleep(300);
					} catch (InterruptedException ex)
					{
						Thread.currentThread().interrupt();
						throw e;

					}
					continue;
				}

				throw e;
			}
		}
	}

	/**
	 * Codes listed here are retried by setSharedPoolWithRetry; every other code ends the connect
	 * on its first failure.
	 */
	public boolean retryableConnectionError(int errorCode)
	{
		return errorCode == -10004
				|| errorCode == -10003
				|| errorCode == -10005
				|| errorCode == -10013
				|| errorCode == -10014
				|| errorCode == -10020
				|| errorCode == -10040
				|| errorCode == -10102;
	}

	/**
	 * Maps capability name to the text "true" or "false", filled by checkCapabilities. It is
	 * static, so entries survive shutdown and reconnects.
	 */
	private static final Map<String, String> capMap = new ConcurrentHashMap<String, String>();

	private static final List<String> capabilities;

	static
	{
		List<String> list = new ArrayList<String>();
		list.add("read");
		list.add("write");
		list.add("delete");
		list.add("exist");
		capabilities = Collections.unmodifiableList(list);
	}

	/**
	 * A name that was never tested returns false. After a failed test, the entry from an earlier
	 * connection, if any, is kept.
	 */
	public boolean hasCapability(String capability)
	{
		String cached = capMap.get(capability);
		return "true".equals(cached);
	}

	private void checkCapabilities(FPPool pool)
	{
		for (String capability : capabilities)
		{
			boolean result = false;
			try
			{
				result = testCapability(pool, capability);
				logger.info("Centera " + capability + ": result=" + result);
				capMap.put(capability, result + "");
			} catch (FPLibraryException e)
			{
				// ignore and fall over to false
				logger.warn("", e);
			}
			if (!result)
			{
				logger.warn("The Centera account appears to not have the following right granted: " + capability);
			}
		}
	}

	/**
	 * Registers the application and sets the global options before every pool open, including the
	 * pools opened by testPool.
	 */
	private FPPool getIndependentPool(String poolAddress) throws FPLibraryException
	{
		FPPool.RegisterApplication(appName, appVersion);
		FPPool.setGlobalOption("embedding_threshold", EMBEDDED_BLOB_THRESHOLD);
		FPPool.setGlobalOption("openstrategy", 1);

		return new FPPool(poolAddress);
	}

	/**
	 * Returns true only if a pool for cfg opens and closes without FPLibraryException; the shared
	 * pool is not touched.
	 */
	public boolean testPool(CTConfig cfg)
	{
		boolean result = false;

		FPPool fp = null;
		try
		{
			fp = getIndependentPool(getPoolAddress(cfg));
			closePool(fp);
			result = true;
		} catch (FPLibraryException e)
		{
			ErrorHandle.reportError("testPool", e);
		}

		return result;
	}

	private void closePool(FPPool fp) throws FPLibraryException
	{
		if (fp != null)
			fp.Close();
	}

	public synchronized FPPool getPool(CTConfig cfg) throws FPLibraryException
	{
		return getPool(getPoolAddress(cfg));
	}

	private boolean testCapability(FPPool pool, String capability) throws FPLibraryException
	{
		return pool.getCapability(capability, "allowed").equalsIgnoreCase("true");
	}
}
