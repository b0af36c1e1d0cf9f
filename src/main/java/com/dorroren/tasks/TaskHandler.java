package com.dorroren.tasks;

import com.dorroren.exceptions.RetainServerException;
import com.pelvidex.cfg.ASConfig;

/**
 * This is a class responsible for handling / executing the result
 * of background tasks, known as TaskObjects.
 */
public interface TaskHandler
{
	/**
	 * This method kicks off the handling of a background task.
	 * @param task The object with the information
	 * @param cfg  The server config
	 * @return true if a fatal error occurred while processing the task
	 */
	public boolean executeTask( TaskObject task, ASConfig cfg ) throws RetainServerException;
	
	
}
