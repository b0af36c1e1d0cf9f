package com.dorroren.management.db.migrate.shell;

import com.dorroren.utils.ErrorHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender used to keep a in memory
 * representation of the last set of log messages
 * in the application.  Used to provided information
 * to the GUI migration tool to allow for the display
 * of the most recent information.
 */
public class MigrationMemoryAppender extends AppenderSkeleton
{
	private final List<String> logList = new LinkedList<String>();

	/**
	 * The number of lines of log output to store.
	 */
	private final int size;

	/**
	 * Creates a new MigrationMemoryAppender intended to store
	 * up to the provided size amount of lines of output.
	 * Extra lines are discarded each time the list size is
	 * exceeded, removing the oldest one.
	 */
	public MigrationMemoryAppender(int size)
	{
		this.size = size;
	}

	protected void append(LoggingEvent event)
	{
		String m = getLayout().format(event);
		synchronized (logList)
		{
			if(event.getThrowableInformation() != null && event.getThrowableInformation().getThrowable() != null)
			{
				// The layout output is not relied on for the throwable, so its text is appended
				// here to keep stack traces in the stored lines.
				m += ErrorHandle.exceptionToString(event.getThrowableInformation().getThrowable());
			}
			logList.add(m);
			// Adds are one at a time, so removing one entry keeps the list at no more than size; a
			// size of zero or less keeps nothing.
			if (logList.size() > size)
			{
				// On a LinkedList, removing the head is constant time, so dropping the oldest line
				// stays cheap.
				logList.remove(0);
			}
		}

	}

	/**
	 * Returns a copy of all of the log messages
	 * stored by this appender
	 */
	public List<String> getLogList()
	{
		synchronized (logList)
		{
			// The copy is taken under the lock so callers can iterate it while appends continue.
			return new ArrayList<String>(logList);
		}
	}

	public void close()
	{
		synchronized (logList)
		{
			logList.clear();
		}
	}

	public boolean requiresLayout()
	{
		return true;
	}

	public static void main(String[] args)
	{
		MigrationMemoryAppender m = new MigrationMemoryAppender(5000);

		m.setName("MemoryApp");
		m.setLayout(new PatternLayout("%d{HH:mm:ss,SSS} %c{1} - %m%n"));

		Logger.getRootLogger().addAppender(m);

		Logger.getLogger(MigrationMemoryAppender.class).trace("hello", new IOException("no"));

		System.out.println(m.getLogList());
	}
}
