// Local replacement for the Caringo CAStor SDK (com.caringo.client), for development and tests only.
// The cluster is a local folder: ${stubs.root} (default java.io.tmpdir) + the first configured host
// ("host", else "host.1", else "cluster.name" for zeroconf).
package com.caringo.client;

import java.io.File;
import java.util.Properties;

/** Creates clients for the cluster named in the properties. */
public class ScspClientFactory
{
	private final File clusterDir;
	private volatile boolean started;

	public ScspClientFactory(Properties props)
	{
		String name = props.getProperty("host", props.getProperty("host.1", props.getProperty("cluster.name", "")));
		if (name.trim().length() == 0)
			throw new IllegalArgumentException("no host or cluster.name configured");
		String root = System.getProperty("stubs.root", System.getProperty("java.io.tmpdir"));
		clusterDir = new File(root, name.trim().replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	public void start()
	{
		clusterDir.mkdirs();
		started = true;
	}

	public void stop()
	{
		started = false;
	}

	boolean isStarted()
	{
		return started;
	}

	public ScspClient getClient()
	{
		return new ScspClient(this, clusterDir);
	}
}
