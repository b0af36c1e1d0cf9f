/*
 * Accepts the task-manager calls but does no work. start, close and submitToQueue only write an
 * info log line, unless the instance was built with suppressLog set to true. The no-argument
 * constructor leaves logging on.
 */
package com.dorroren.datastore.workers;

import com.dorroren.datastore.interfaces.DataStoreTaskManager;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.datastore.model.DataStoreReference;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;

public class NullManager implements DataStoreTaskManager {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(NullManager.class);
	private final boolean suppressLog;
	
	/**
	 * Constructor
	 */
	public NullManager() {
		this.suppressLog = false;
	}


	/** 
	 * Constructor with optional Log Suppression
	 * @param suppressLog when true, requests are not logged
	 */
	public NullManager(boolean suppressLog) {
		this.suppressLog = suppressLog;
	}


	@Override
	public void close() throws IOException {
		if (!this.suppressLog) {
			log.info("NullManager: requested close()");
		}
	}

	@Override
	public void start() {
		if (!this.suppressLog) {
			log.info("NullManager: requested start()");
		}
	}

	@Override
	public void submitToQueue(DataStoreBlobID id, DataStoreReference reference) {
		if (!this.suppressLog) {
			// The id and reference enter the message through their string forms, and nothing is
			// queued or kept.
			log.info("NullManager: requested submit of " + id + " " +  reference);
		}
	}

}
