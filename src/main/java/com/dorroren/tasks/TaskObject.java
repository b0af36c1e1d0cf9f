package com.dorroren.tasks;

/**
 * A background task carried in the task queue.
 * It has two compulsory attributes: the type of task, and the
 * data for the task. See the static ints for the type.
 */
public final class TaskObject
{
	/** XML mapping task */
	public static final int TASK_XML = 0;
	/** SNAPLOCK tasks */
	public static final int TASK_SNAPLOCK = 1;

	public static final int TASK_HCAP_METADATA = 2;
	
	/** The type of task */
	private final int taskType;
	
	/** The data associated with the task */
	private final Object[] taskContainer;
	
	/** Constructor to be filled in by client */
	public TaskObject( int taskType_, Object[] taskContainer_ )
	{
		this.taskType = taskType_;
		// The array is cloned on the way in and on the way out, so callers cannot swap its slots.
		// The clone is shallow, so the elements are shared. A null array throws
		// NullPointerException.
		this.taskContainer = taskContainer_.clone();
	}
		
	/** The getter for what type of task this is */
	public int getTaskType()
	{
		return this.taskType;
	}
	
	/** The getter for the data associated with the task */
	public Object[] getTaskContainer()
	{
		return this.taskContainer.clone();
	}
}
