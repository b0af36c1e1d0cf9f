/*
 * Keeps a configuration's reaper and compression background tasks in line with two on/off flags.
 * launch creates any missing task, a ReaperManager or CompressionManager when active or a
 * NullManager otherwise, stores it on the configuration and starts it. When a task already exists,
 * switchIfNeeded swaps it between the real manager and a NullManager as the flag requires. All
 * launch calls lock the same static logger, so concurrent launches from any instance run one at a
 * time.
 */
package com.dorroren.datastore.client;

import com.dorroren.datastore.interfaces.DataStoreTaskManager;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.datastore.workers.CompressionManager;
import com.dorroren.datastore.workers.NullManager;
import com.dorroren.datastore.workers.ReaperManager;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;

public class DataStoreThreadLauncher {
    
    protected final static MNLogger logger = MNLoggerImpl.getMNLogger(DataStoreThreadLauncher.class);
    
    /**
     * This method will ensure that both the reaper and compressor run only when they're enabled. If they are
     * not enabled, then they use the NullManager.
     */
    public void launch(boolean activeCompression, boolean activeDeletion, DataStoreConfiguration configuration) {
        // The static logger serves as a lock shared by every instance of this class.
        synchronized (logger) {
            DataStoreTaskManager currentReaper = configuration.getReaper();
            DataStoreTaskManager currentCompression = configuration.getCompression();
            if (currentReaper == null) {
                logger.info("Reaper being built -- active=" + activeDeletion);
                // The reaper follows activeDeletion, the second argument of launch, not the first.
                currentReaper = activeDeletion ? new ReaperManager(configuration) : new NullManager(true);
                configuration.setReaper(currentReaper);
                // The task is stored on the configuration before it is started.
                currentReaper.start();
            } else {
                switchIfNeeded(activeDeletion, configuration, currentReaper, true);
            }
            if (currentCompression == null) {
                logger.info("Compression being built -- active=" + activeCompression);
                currentCompression = activeCompression ? new CompressionManager(configuration) : new NullManager(true);
                configuration.setCompression(currentCompression);
                currentCompression.start();
            } else {
                switchIfNeeded(activeCompression, configuration, currentCompression, false);
            }
        }
    }

    /**
     * Handles only two transitions. A NullManager with active true is closed and replaced by a
     * real manager, which is stored and started. A real manager with active false is closed and
     * replaced by a started NullManager(true). Any other combination leaves the task unchanged.
     * For example, a NullManager reaper with active true becomes a running ReaperManager. The
     * second check then sees a non-null manager with active true and does nothing.
     */
    private void switchIfNeeded(boolean active, DataStoreConfiguration configuration, DataStoreTaskManager background, boolean reaper) {
        DataStoreTaskManager currentBackground = background;
        if (currentBackground instanceof NullManager && active) {
            // An IOException from close is ignored so the replacement still goes ahead.
            try {logger.info("Closing down NullManager and activating active task, reaper=" + reaper);currentBackground.close();} catch (IOException e) {
            }
            if (reaper) {
                currentBackground = new ReaperManager(configuration);
                configuration.setReaper(currentBackground);
            } else {
                currentBackground = new CompressionManager(configuration);
                configuration.setCompression(currentBackground);
            }
            currentBackground.start();
        }
        // This tests the possibly replaced task. The first branch needs active true and this one
        // needs it false, so at most one branch acts per call.
        if (!(currentBackground instanceof NullManager) && !active) {
            try {logger.info("Shutting down active background, setting up NullManager..reaper=" + reaper);currentBackground.close();} catch (IOException e) {}
            currentBackground = new NullManager(true);
            if (reaper) {
                configuration.setReaper(currentBackground);
            } else {
                configuration.setCompression(currentBackground);
            }
            currentBackground.start();
        }
    }
}
