/*
 * Runs at most one database migration per manager on a single background thread; getInstance
 * offers a shared instance. start submits a TaskWrapper, which calls migrateDatabase on the
 * manager's DatabaseMigration and afterwards marks the manager as already ran and no longer
 * running. cancel interrupts and drops the held task, and close shuts down the shared instance's
 * executor. start and cancel lock on the executor so that checking and replacing submittedTask
 * happen together.
 */
package com.dorroren.management.db.migrate.core;

import com.dorroren.utils.JSPLogger;
import com.dorroren.utils.NamedThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DatabaseMigrationManager 
{
	private static final DatabaseMigrationManager instance=new DatabaseMigrationManager();
	
	public static DatabaseMigrationManager getInstance()
	{
		return instance;
	}
	
	private final ExecutorService exec=Executors.newSingleThreadExecutor(new NamedThreadFactory("DBMigrationThread",true));
	private Future<Boolean> submittedTask=null;
	private final DatabaseMigration coreMigration;
	
	public DatabaseMigrationManager() {
		coreMigration=new DatabaseMigration();
	}
	
	
	public static class TaskWrapper implements Callable<Boolean>
	{
		private final DatabaseMigrationManager dbMigration;
		private final MigrationParameters params;
		
		public TaskWrapper(DatabaseMigrationManager manager,MigrationParameters params)
		{
			this.dbMigration=manager;
			this.params=params;
		}

		@Override
		public Boolean call() throws Exception {
			try
			{
				// An exception from the migration is logged and returned as false, so the Future
				// never completes exceptionally; the finally block sets the flags after success,
				// failure or interrupt alike.
				return dbMigration.coreMigration.migrateDatabase(params);
			}	
			catch (Exception e)
			{
				JSPLogger.getLogger().error("Cancelling dbmigration",e);
				return false;
			}
			finally
			{
				dbMigration.alreadyRan=true;
				dbMigration.isRunning=false;
			}
			
			
		}
		
	}
	
	public ExecutorService getExecutor() {
		return exec;
	}
	private volatile boolean isRunning;
	private volatile boolean alreadyRan;
	private volatile boolean calledCancel;
	

	
	public void start(MigrationParameters params)
	{	
		synchronized(exec)
		{
			// Each guard must hold: a task still held, a running task or a finished run each turn
			// the call into a silent no-op.
			if (submittedTask==null && (!isRunning) && (!alreadyRan))
			{
				isRunning=true;
				submittedTask=exec.submit(new TaskWrapper(this, params));
				isRunning=true;
				return;
			}
			
			return;
			
		}
	}
	
	
	public void cancel()
	{
		synchronized (exec) {
			if (submittedTask!=null)
			{
				
				calledCancel=true;
				// Passing true interrupts the migration thread if the task is already executing; a
				// task cancelled before it starts never runs.
				submittedTask.cancel(true);		
				submittedTask=null;
				
				
			}
		}
	}
	
	public static void close() 
    {
    	
     	ExecutorService exec=getInstance().getExecutor();
        exec.shutdown();
        // shutdown refuses new submissions and shutdownNow then interrupts a running migration;
        // the wait is capped at 30 seconds, and an interrupt during it is restored on the current
        // thread.
        exec.shutdownNow();
        try
        {
	        exec.awaitTermination(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
        	Thread.currentThread().interrupt();
        }
    }


	public boolean isRunning() {
		return isRunning;
	}


	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}


	public boolean isAlreadyRan() {
		return alreadyRan;
	}


	public void setAlreadyRan(boolean alreadyRan) {
		this.alreadyRan = alreadyRan;
	}


	public boolean isCalledCancel() {
		return calledCancel;
	}


	public void setCalledCancel(boolean calledCancel) {
		this.calledCancel = calledCancel;
	}
	
}
