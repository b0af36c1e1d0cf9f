/*
 * Declares a logger with init and destroy hooks, plain messages and errors.
 */
package com.dorroren.migrate;

public interface SimpleLogger {
	void init();
	void destroy();
	void log(String msg);
	void logError(String msg, Throwable t);
}
