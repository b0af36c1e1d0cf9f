/*
 * Wraps an MNLogger obtained from MNLoggerImpl for a given class and echoes every message to
 * standard output as well, so each level writes both to the wrapped logger and to the console.
 * Methods taking a Throwable print the message, then "... ", then the text
 * ErrorHandle.exceptionToString gives for it. The is...Enabled checks only consult the wrapped
 * logger, and console output is printed whatever those checks return.
 */
package com.dorroren.management.db.migrate.shell;

import com.dorroren.utils.ErrorHandle;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

public class MigrateMNLogger implements MNLogger
{
	private final MNLogger log;

	public MigrateMNLogger(Class<?> clazz)
	{
		log = MNLoggerImpl.getMNLogger(clazz);
	}

	/**
	 * Builds a new wrapper on every call with nothing cached, so two calls for the same class give
	 * distinct instances that share only what MNLoggerImpl.getMNLogger returns.
	 */
	public static MNLogger getInstance(Class<?> clazz)
	{
		return new MigrateMNLogger(clazz);
	}

	public void debug(Object message)
	{
		log.debug(message);
		System.out.println(message);
	}

	public void debug(Object message, Throwable throwable)
	{
		log.debug(message, throwable);
		System.out.println(message + "... " + ErrorHandle.exceptionToString(throwable));
	}

	public void error(Object message)
	{
		log.error(message);
		System.out.println(message);
	}

	public void error(Object message, Throwable throwable)
	{
		log.error(message, throwable);
		System.out.println(message + "... " + ErrorHandle.exceptionToString(throwable));
	}

	public void fatal(Object message)
	{
		log.fatal(message);
		System.out.println(message);
	}

	public void fatal(Object message, Throwable throwable)
	{
		log.fatal(message, throwable);
		System.out.println(message + "... " + ErrorHandle.exceptionToString(throwable));
	}

	public void info(Object message)
	{
		log.info(message);
		System.out.println(message);
	}

	public void info(Object message, Throwable throwable)
	{
		log.info(message, throwable);
		System.out.println(message + "... " + ErrorHandle.exceptionToString(throwable));
	}

	public boolean isDebugEnabled()
	{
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
		System.out.println(message);
	}

	public void trace(Object message, Throwable throwable)
	{
		log.trace(message, throwable);
		System.out.println(message + "... " + ErrorHandle.exceptionToString(throwable));
	}

	public void warn(Object message)
	{
		log.warn(message);
		System.out.println(message);
	}

	public void warn(Object message, Throwable throwable)
	{
		log.warn(message, throwable);
		System.out.println(message + "... " + ErrorHandle.exceptionToString(throwable));
	}

}
