/*
 * Serves as the Commons HttpClient retry policy. The client reports each failed execution, and
 * this handler decides whether to try again, sleeping on the calling thread before it agrees.
 */
package com.dorroren.web;

import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;

/**
 * Retries a failed HTTP request up to retryCount times, waiting sleepMs between tries.
 */
public class TimedHttpMethodRetryHandler implements HttpMethodRetryHandler {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(TimedHttpMethodRetryHandler.class);

	private final int retryCount;
	private final long sleepMs;

	public TimedHttpMethodRetryHandler(int retryCount, long sleepMs) {
		this.retryCount = retryCount;
		this.sleepMs = sleepMs;
	}

	public boolean retryMethod(HttpMethod method, IOException exception, int executionCount) {
		// With retryCount 3, failures of tries 1 to 3 are retried and the fourth failure ends it;
		// an unknown host is never retried.
		if (executionCount > retryCount || exception instanceof UnknownHostException) {
			return false;
		}
		log.warn("Retrying " + method.getName() + " (" + executionCount + "/" + retryCount + ") after " + exception);
		try {
			Thread.sleep(sleepMs);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers still see it, and no retry follows.
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}
}
