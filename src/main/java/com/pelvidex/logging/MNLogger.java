/*
 * Logging calls for six levels, each with and without a Throwable, plus checks for debug, info and
 * trace so callers can skip building messages that would be dropped.
 */
package com.pelvidex.logging;

/**
 * The product's logging interface; MNLoggerImpl backs it with log4j.
 */
public interface MNLogger
{
	void debug(Object message);

	void debug(Object message, Throwable throwable);

	void error(Object message);

	void error(Object message, Throwable throwable);

	void fatal(Object message);

	void fatal(Object message, Throwable throwable);

	void info(Object message);

	void info(Object message, Throwable throwable);

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isTraceEnabled();

	void trace(Object message);

	void trace(Object message, Throwable throwable);

	void warn(Object message);

	void warn(Object message, Throwable throwable);
}
