/*
 * Owns one BackgroundCompressionThread for a configuration. start creates it on first use and
 * launches it if it is not alive, submitToQueue forwards each blob ID and reference to it, and
 * close interrupts it, waits and drops it so a later start builds a new thread. start and close
 * are synchronized on the manager, but submitToQueue is not, and it needs start to have run first
 * because background is null before then and after close.
 */
package com.dorroren.datastore.workers;

import com.dorroren.datastore.interfaces.DataStoreTaskManager;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.datastore.model.DataStoreReference;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;

public class CompressionManager implements DataStoreTaskManager {

	private final DataStoreConfiguration config;
	
	private static final MNLogger logger = MNLoggerImpl.getMNLogger
	(BackgroundCompressionThread.class);

	Thread background = null;

	public CompressionManager(final DataStoreConfiguration config) {
		this.config = config;
	}
	
	@Override
	public synchronized void start() {
		if (background == null) {
			background = new BackgroundCompressionThread(config);
			background.setName("BackgroundCompressionThread");
		}
		if (!background.isAlive()) {
			background.start();
		}
	}

	@Override
	public void submitToQueue(	final DataStoreBlobID id,
							   	final DataStoreReference reference) { 
		((BackgroundCompressionThread) background).submit(id, reference);
	}
	
	@Override
	public synchronized void close() throws IOException {
		if (background != null && background.isAlive() == true) {
			logger.info("Shutting down compression thread...");
			background.interrupt();
			try { 
				// join returns after two seconds even if the thread is still running, and
				// background is cleared either way.
				background.join(2000);
				logger.info("Compression thread shutdown...");
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		background = null;
	}

}
