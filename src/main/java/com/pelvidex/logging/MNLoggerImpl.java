/*
 * Forwards each call unchanged to one log4j Logger, so levels, appenders and formatting all come
 * from the log4j configuration for that logger's name.
 */
package com.pelvidex.logging;

import org.apache.log4j.Logger;

/**
 * MNLogger backed by a log4j Logger named after the class.
 */
public class MNLoggerImpl implements MNLogger
{
	private final Logger log;

	/**
	 * Private, so instances come only from getMNLogger.
	 */
	private MNLoggerImpl(Class<?> clazz)
	{
		// log4j names this logger after the full class name.
		log = Logger.getLogger(clazz);
	}

	public static MNLogger getMNLogger(Class<?> clazz)
	{
		// A new wrapper on each call; log4j returns the same Logger for the same class, so all
		// wrappers for one class share its settings.
		return new MNLoggerImpl(clazz);
	}

	public void debug(Object message)
	{
		log.debug(message);
	}

	public void debug(Object message, Throwable throwable)
	{
		log.debug(message, throwable);
	}

	public void error(Object message)
	{
		log.error(message);
	}

	public void error(Object message, Throwable throwable)
	{
		log.error(message, throwable);
	}

	public void fatal(Object message)
	{
		log.fatal(message);
	}

	public void fatal(Object message, Throwable throwable)
	{
		log.fatal(message, throwable);
	}

	public void info(Object message)
	{
		log.info(message);
	}

	public void info(Object message, Throwable throwable)
	{
		log.info(message, throwable);
	}

	public boolean isDebugEnabled()
	{
		// Lets callers skip building debug text that the configured level would drop.
		return log.isDebugEnabled();
	}

	public boolean isInfoEnabled()
	{
		return log.isInfoEnabled();
	}

	public boolean isTraceEnabled()
	{
		return log.isTraceEnabled();
	}

	public void trace(Object message)
	{
		log.trace(message);
	}

	public void trace(Object message, Throwable throwable)
	{
		log.trace(message, throwable);
	}

	public void warn(Object message)
	{
		log.warn(message);
	}

	public void warn(Object message, Throwable throwable)
	{
		log.warn(message, throwable);
	}
}
