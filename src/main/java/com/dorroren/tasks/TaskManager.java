package com.dorroren.tasks;

import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.XStreamHelper;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Owns the single background task thread. Pending tasks are saved on shutdown to <backup
 * path>/<server ID>.task.xml and queued again on the next start.
 */
public class TaskManager
{
	/** Our log reference */
	private static final MNLogger log = MNLoggerImpl.getMNLogger(TaskManager.class);
	
	/** Singleton instance of ourself */
	private static TaskManager m_instance =  null;
	
	/** Local reference to ASConfig */
	private ASConfig m_ascfg = null;
	
	/** Is this instance initialized or not yet ? */
	private volatile boolean m_initialized = false;
	
	/** Our background thread */
	private BackgroundTaskHandler m_thread = null;
	
	/** Private constructor for the singleton */
	private TaskManager()
	{
	}
	
	/** Returns our singleton instance */
	public synchronized static TaskManager getInstance()
	{
		// Created lazily under the class lock.
		if ( m_instance == null ) m_instance = new TaskManager();
		
		return m_instance;
	}
	
	/** Initialize the Auditing manager */
	public synchronized boolean init()
	{
		log.info( "Auditing manager initialization..." );
		
		// Config is reloaded on every init.
		ASConfig ascfg = ASConfig.reloadCfg();
		if ( ascfg == null )
		{
			log.error( "Could not get ASConfig instance!" );
			return false;
		}
		m_ascfg = ascfg;
		
		// Returns false until config init is done; init may be called again later.
		if ( !ascfg.isInitDone() ){
		    log.info("init is not done yet.");
		    return false; 
		}
		
		// If the thread cannot start, init still returns true and marks itself initialized.
		if (!hasRunningBackgroundAuditor()) {
			try {
				spawnBackgroundIndexer(); // starts the background task thread
			} catch (IOException e) {
				log.warn( "ASConfig wasn't ready - BGIndex not started." );
			}
		}


		log.info( "Created background auditor..." );
		
		log.info( "Auditing manager successfully initialized" );
		m_initialized = true;
		return true;
	}
	
	public boolean isInitialized() {
		return m_initialized;
	}
	
	
	/** Starts the background task thread and reloads any stored queue */
	private synchronized boolean spawnBackgroundIndexer() throws IOException
	{
		boolean ret = true;
		
		// A thread that has died is replaced.
		final boolean createThread =
		( 
			m_thread == null ||
			m_thread.isAlive() == false
		);
		
		if ( createThread )
		{
			ret = false;
			m_thread = new BackgroundTaskHandler( m_ascfg );
			m_thread.setPriority( Thread.MIN_PRIORITY );
			// Running is enabled before the restore below, otherwise restored tasks would be
			// refused.
			m_thread.setMayRun( true );
			m_thread.setName( "TaskThread" );
			m_thread.start();
			
			ASConfig cfg = ASConfig.getCfg();
			File f = new File(cfg.getBackupPath() + File.separator + cfg.getServerID() + ".task" + ".xml");
			if (f.exists()) {
				try {
					Object o = XStreamHelper.fromXMLFile(Vector.class, f.getAbsolutePath());
					Vector<TaskObject> v = (Vector<TaskObject>) o;
					// s only decides whether to import. All entries are queued, and past
					// QUEUE_SIZE, put blocks until the running thread frees space.
					int s = Math.min(v.size(), BackgroundTaskHandler.QUEUE_SIZE);
					// Deleted before importing so the same tasks are not restored twice. The
					// finally block removes the file even if it could not be read.
					if (!f.delete()) {
					    log.warn("Couldn't delete xml task serialization");
					}
					if (s > 0) {
						//start importing stored queue
						log.info( "Adding stored queue" );
						for (int i = 0; i < v.size() ; i++) {
							try {
								m_thread.addEventToQueue(v.get(i));
							} catch (InterruptedException e) {
							    //nothing to do
							}
						}
					}
					
				} catch (RuntimeException e) {
					//nothing to do
				} catch (InstantiationException e) {
					//nothing to do
				} catch (IllegalAccessException e) {
					//nothing to do
				} finally {
					if (f.exists() && !f.delete()) {
						log.error("Failed to delete xml serialization");
					}
				}
			}
			ret = true;
		}
	
		return ret;
	}
	
	/** Check if a background auditor is running */
	public synchronized boolean hasRunningBackgroundAuditor()
	{
		return ( m_thread != null && m_thread.isAlive() );
	}
	
	/** Stopping our clean shutdown operation */
	public synchronized void stopBackgroundTasks()
	{
				
		log.info( "Received shutdown request" );
		if ( m_thread != null ) {
			// Running is disabled first, so the thread discards rather than runs anything it
			// takes. interrupt wakes it from take, and the join waits at most 10 seconds.
			m_thread.setMayRun(false);
			m_thread.interrupt(); // maybe waiting
			if (m_thread.isAlive()) {
				try {
					m_thread.join(10000);
				} catch (InterruptedException e) {
				    // Restores the interrupt flag for the caller.
				    Thread.currentThread().interrupt();
				}
			}
			// Leftover tasks go to the same file that spawnBackgroundIndexer reads on start.
			if ( m_thread.getQueueSize() > 0 ) {
				Vector<TaskObject> v = new Vector<TaskObject>();
				log.info( "Serializing task queue" );
				m_thread.drainQueue(v);
				try{
					final ASConfig cfg = ASConfig.getCfg();
					XStreamHelper.toXMLFile(v, cfg.getBackupPath() + File.separator + cfg.getServerID() + ".task" + ".xml");
				} catch (Exception e){
					ErrorHandle.reportError( "stoptask", e );
				}
			}
			// After this, addEventToQueue ignores tasks and getQueueSize returns 0 until the
			// thread is started again.
			m_thread = null;
		} else {
			log.info( "Thread was null" );
		}
	}
	
	/** Adds an event to the task queue */
	public synchronized void addEventToQueue(TaskObject task) throws InterruptedException {
		if ( m_thread != null)
			m_thread.addEventToQueue( task );	
	}
	
	/** Get the current size of the task queue */
	public synchronized int getQueueSize()
	{
		if ( m_thread != null ) return m_thread.getQueueSize();
		
		return 0;
	}
	
}
