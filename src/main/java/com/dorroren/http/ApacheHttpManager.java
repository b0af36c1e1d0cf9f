/*
 * Builds one multithreaded connection pool at construction and hands out HttpClient instances that
 * all draw from it; shutDown closes that shared pool.
 */
package com.dorroren.http;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * One pool of HTTP connections shared by the clients it hands out.
 */
public class ApacheHttpManager {

	private static final int MAX_CONNECTIONS_PER_HOST = 20;
	private static final int MAX_TOTAL_CONNECTIONS = 100;
	/**
	 * Connection setup gives up after 30 s and a silent socket after 300 s (5 minutes). Stale
	 * checking tests a pooled connection before it is reused.
	 */
	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int SOCKET_TIMEOUT_MS = 300000;

	private final MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();

	public ApacheHttpManager() {
		HttpConnectionManagerParams p = manager.getParams();
		p.setDefaultMaxConnectionsPerHost(MAX_CONNECTIONS_PER_HOST);
		p.setMaxTotalConnections(MAX_TOTAL_CONNECTIONS);
		p.setConnectionTimeout(CONNECT_TIMEOUT_MS);
		p.setSoTimeout(SOCKET_TIMEOUT_MS);
		p.setStaleCheckingEnabled(true);
	}

	public HttpClient getClient() {
		return new HttpClient(manager);
	}

	public void shutDown() {
		manager.shutdown();
	}
}
