/*
 * Static helpers for test setup and teardown. setupConfiguration configures log4j and initializes
 * the task manager singleton, storing whether that worked in a static flag that
 * taskManagerIsEnabled reads. teardownConfiguration stops the task manager's background tasks.
 */
package com.dorroren;

import com.dorroren.tasks.TaskManager;

import org.apache.log4j.BasicConfigurator;

public class JUnitHelper {
	
	private static boolean taskManagerEnabled = false;
	private static String taskManagerFailMsg = "  Warning: background tasks are not operative!";

	public static int setupConfiguration() {
		int status = 0;
		BasicConfigurator.configure();
		taskManagerEnabled = TaskManager.getInstance().init();
		if (taskManagerEnabled) {
			System.out.println("  Initializing background tasks...");
		} else {
			// A failed init returns -1 rather than throwing, so callers must check the status to
			// learn that background tasks did not start.
			status = -1;
			System.out.println(taskManagerFailMsg);
		}
		return status;
	}
	
	public static int teardownConfiguration() {
		int status = -1;
		TaskManager auditManager = TaskManager.getInstance();
		if (auditManager != null) {
			status = 0;
			System.out.println("  Shutting down task manager...");
			auditManager.stopBackgroundTasks();
		}
		return status;
	}
	
	public static boolean taskManagerIsEnabled() {
		return taskManagerEnabled;
	}
	
	public static void setTaskManagerFailMsg(String msg) {
		taskManagerFailMsg = msg;
	}
	
    public static void pauseTest(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ex) {
            System.out.println("Interrupted!?");
        }
    }
}
