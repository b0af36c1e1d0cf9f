/*
 * Reads one console line under a time limit for each attempt, with up to `tries` attempts. Each
 * attempt submits a read task to a fresh single-thread executor and waits on its Future. The first
 * result ends the loop, while a failed or timed-out attempt moves on to the next.
 */
package com.dorroren.management.db.migrate.console;

import com.dorroren.utils.ErrorHandle;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ConsoleInput {
	private final int tries;
	private final long timeout;
	private final TimeUnit unit;
	/**
	 *  Static sync object
	 */
	private static final Object sync = new Object(); 

	public ConsoleInput(int tries, long timeout, TimeUnit unit) {
		this.tries = tries;
		this.timeout = timeout;
		this.unit  = unit;
	}
	
	

	public String readLine(String prompt) throws InterruptedException {
		// The lock is static, so readers in all instances are serialized and only one prompt waits
		// on the console at a time.
		synchronized(sync) {
			ExecutorService executor = Executors.newSingleThreadExecutor();
			String input = null;
			try {
				for(int i = 0;i<tries;i++) {
					
					Future<String> result = executor.submit(new ConsoleInputReadTask(prompt));
					try {
						input = result.get(timeout, unit);
						break;
					}catch(ExecutionException e) {
						ErrorHandle.reportError("input", e);
					}catch(TimeoutException e) {
						// Cancelling with interruption stops the timed-out read before the next
						// attempt; if every attempt fails, or `tries` is 0, null is returned.
						result.cancel(true);
					}
				}
			}finally {
				executor.shutdownNow();
			}
			return input;
		}
		
	}
	
}
