package com.dorroren.management.db.migrate.shell;

/**
 * Separate thread used to display updated statistics
 * on a frequent time interval.
 */
public final class StatsRefreshThread extends Thread
{
	/**
	 * This is the refresh interval that the user will specify.
	 */
	private final long interval;
	
	private final StatsRefresher refresher;

	public StatsRefreshThread(long interval, StatsRefresher refresher)
	{
		this.interval = interval;
		this.refresher = refresher;
	}

	@Override
	public void run()
	{
		while (!Thread.currentThread().isInterrupted())
		{

			try
			{
				refresher.refresh();
				// The interval is in seconds; 5 gives 5000 ms. The first refresh runs before any
				// wait.
				Thread.sleep(1000 * interval);
			}
			catch (InterruptedException e)
			{
				// Sleep clears the interrupt flag, so it is set again for the thread's owner.
				Thread.currentThread().interrupt();
				break;
			}
			catch (Exception e)
			{
				// Any other failure stops refreshing for good.
				e.printStackTrace();
				break;
			}
		}
	}
}
