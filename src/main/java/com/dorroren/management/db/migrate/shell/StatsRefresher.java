package com.dorroren.management.db.migrate.shell;

/**
 * An object that is responsible for refreshing periodically
 */
public interface StatsRefresher
{
	/**
	 * Update the current stats and refresh the display.
	 */
	public void refresh();
}
