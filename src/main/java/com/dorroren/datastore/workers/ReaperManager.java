/*
 * Runs one BackgroundDeletionThread for a configuration. start creates it on first use and
 * launches it, submitToQueue hands IDs and references to its in-memory map, which ignores new
 * entries once it holds 10000, and close stops it. start must come before submitToQueue because
 * background is null until then and again after close.
 */
package com.dorroren.datastore.workers;

import com.dorroren.datastore.interfaces.DataStoreTaskManager;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.datastore.model.DataStoreReference;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;

public class ReaperManager implements DataStoreTaskManager {

	Thread background = null;
	private final DataStoreConfiguration config;
	
	/** Logger **/
	private static final MNLogger logger = MNLoggerImpl.getMNLogger(BackgroundCompressionThread.class);

	public ReaperManager(final DataStoreConfiguration config) {
		this.config = config;
	}

	
	@Override
	public synchronized void start() {
		if (background == null) {
			background = new BackgroundDeletionThread(config);
			background.setName("BackgroundDeletionThread");
		}
		if (!background.isAlive()) {
			background.start();
		}
	}

	@Override
	public void submitToQueue(DataStoreBlobID iD, DataStoreReference reference) {
		((BackgroundDeletionThread) background).submit(iD, reference);
	}


	@Override
	public synchronized void close() throws IOException {
		if (background != null && background.isAlive() == true) {
			logger.info("Shutting down reaper thread...");
			// The thread's interrupt sets its stop flag as well as its interrupt status, so its
			// loops exit at their next check. join then waits at most two seconds.
			background.interrupt();
			try { 
				background.join(2000);
				logger.info("Reaper shutdown...");
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		background = null;
	}

}
