package com.dorroren.tasks;

import com.dorroren.engine.EngineGlobals;
import com.dorroren.exceptions.RetainServerException;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Single worker thread that takes tasks from a bounded queue and runs them one by one.
 */
public class BackgroundTaskHandler extends Thread
{
	/**
	 * Queue capacity from config, 1000 by default.
	 */
	public static final int QUEUE_SIZE = EngineGlobals.getBundleInt("config/storageconfig", "background.task.size", 1000);
    	
	/** Our log reference */
	private static final MNLogger log = MNLoggerImpl.getMNLogger(BackgroundTaskHandler.class);
	
	/** Queue of pending tasks */
	private final ArrayBlockingQueue<TaskObject> m_queue = new ArrayBlockingQueue<TaskObject>(QUEUE_SIZE);
	
	/** Local object reference to ASConfig */
	private final ASConfig m_ascfg;
	
	/**
	 * False until setMayRun(true). While it is false, new tasks are refused and tasks already
	 * taken are discarded.
	 */
	private volatile boolean mayRun = false;

	/** CONTRUCTOR for background tasks, set up a queue and whatever else */
	public BackgroundTaskHandler( ASConfig ascfg ) throws IOException 
	{
		log.trace( "[TASK] Initializing TaskThread" );
				
		if ( ascfg == null )
		{
			log.fatal( "[TASK] Could not load ASConfig, cannot proceed!" );
			throw new IOException( "Could not load or create ASConfig!" );
		}
		// Requires fully initialized config, because tasks receive it.
		if ( !ascfg.isInitDone() ) throw new IOException( "[TASK] Not initialized yet!" );
		
		m_ascfg = ascfg;
	}



	/** migration CONTRUCTOR for background tasks, set up a queue and whatever else */
	public BackgroundTaskHandler() {
		// No config is set here, so tasks receive null.
		m_ascfg = null;
	}
	
	public synchronized void setMayRun( boolean flag )
	{
		this.mayRun = flag;
	}

	/** Get the current number of tasks to be processed */
	public int getQueueSize() {
		return m_queue.size();
	}
	
	/** Check if task processing is allowed at the moment */
	private synchronized boolean getMayRun()
	{
		return mayRun;
	}
	
	/** Adds an event to the task queue */
	public void addEventToQueue(TaskObject task) throws InterruptedException
	{
		// Blocks while the queue is full. When running is not allowed, the task is dropped and
		// only logged.
		if ( getMayRun() ) m_queue.put(task);
		else log.error( "getMayRun is false, item not added" );
	}
	
	/** Thread entry point */
	public void run()
	{
		try {
			doThreadWork();
		} catch (InterruptedException e) {
			log.info( "[TASK] Thread was interrupted and is going away." );
		} catch (Exception e) {
			ErrorHandle.reportError("IndexThreadProtection", e);
			log.fatal("[TASK] Serious error! This catch should never be reached!");
		} 
		
		log.info( "[TASK] Thread ended." );
	}
	
	/** Continuously handles the task queue */
	private void doThreadWork() throws InterruptedException
	{
		while (true) {
			log.trace( "[TASK] getting task" );
			// take() also throws InterruptedException if interrupted while waiting, which ends
			// run().
			if (Thread.currentThread().isInterrupted()) return;
			
			TaskObject task = m_queue.take();
			log.trace( "[TASK] got an item to process" );
			if (Thread.currentThread().isInterrupted()) return;
			
			// A task taken after running was disabled is lost, not put back.
			if (mayIProceed()) {
				boolean fatal = false;
				try {
					fatal = processTaskItem( task );
				} catch (RetainServerException e) {
					ErrorHandle.reportError("taskhandler", e);
					fatal = true;
				}
				if (fatal) {
					log.info( "Fatal error processing the task" );
				}
				task = null;
			} else {
				log.debug( "[TASK] MayIProceed false, discarding item" );
			}
		}
	}
	
	/** Processes an item taken of the queue */
	private boolean processTaskItem( TaskObject task ) throws RetainServerException, InterruptedException
	{
		TaskHandler th = null;
		th = getTaskFactory(task.getTaskType());
		if (th != null) {
		    // The handler's result is treated as a fatal flag, which is only logged.
		    return th.executeTask(task, m_ascfg);
		}
		return false;
	}
	
	/**
	 * A new handler is built for each task. Unknown types return null and the task is dropped.
	 */
	private TaskHandler getTaskFactory(int tasktype) {
	    switch (tasktype) {
            case TaskObject.TASK_XML:           return new XMLMappingTask();
            case TaskObject.TASK_SNAPLOCK:      return new SnapLockTask();
            case TaskObject.TASK_HCAP_METADATA: return new HcapTask();
            default:
                break;
	    }
	    
        log.error( "Unknown task type "+tasktype+" ... discarding" );
        return null;

	}
	
	/** Check if we're allowed to work */
	private boolean mayIProceed()
	{
		boolean result = false;
		
		if ( getMayRun() ) result = true;
		
		return result;
	}



    /**
     * @param v receives the queued tasks
     */
    public void drainQueue(Vector<TaskObject> v) {
        // Moves every queued task into v and leaves the queue empty.
        m_queue.drainTo(v);
    }

}
