/*
 * Provides an IMigrationBridge that times the whole migration, each step and each step's count
 * phase, and logs the durations. It leaves the step selection, the item limits and the decision
 * whether migration is required to subclasses. Every per-step array is indexed by the
 * MigrationSteps ordinal, with one slot per constant including completed.
 */
package com.dorroren.management.db.migrate;

import com.dorroren.management.db.migrate.MigrationConstants.MigrationSteps;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.concurrent.atomic.AtomicLongArray;

import org.apache.commons.lang.time.StopWatch;

public abstract class LoggingMigrationBridge implements IMigrationBridge {
    /**
     * Each StopWatch is created once in the constructor. Starting a commons-lang StopWatch a
     * second time without reset throws IllegalStateException, so each step's begin can run once
     * per instance.
     */
    protected final StopWatch times[] = new StopWatch[MigrationSteps.values().length];

    protected final StopWatch counttimes[] = new StopWatch[MigrationSteps.values().length];

    /**
     * Item counts per step, filled by setCount.
     */
    protected final AtomicLongArray counts = new AtomicLongArray(MigrationSteps.values().length);

    protected final MNLogger log = MNLoggerImpl.getMNLogger(LoggingMigrationBridge.class);

    protected final StopWatch overall = new StopWatch();

    public LoggingMigrationBridge() {
        for (int i = 0; i < times.length; i++) {
            times[i] = new StopWatch();
            counttimes[i] = new StopWatch();
        }
    }

    public void beginStep(final MigrationSteps step) {
        times[step.ordinal()].start();
        log.info("STEP " + step + " begins.");
    }

    public void endStep(final MigrationSteps step, final long itemsProcessed) {
        times[step.ordinal()].stop();

        // getTime is in milliseconds and the division is integer, so 1999 ms logs as 1 second.
        log.info("Step " + step + " took: " + times[step.ordinal()].getTime() / 1000 + " seconds to process approximately "
                + itemsProcessed + " items");
    }

    public long getTotalTimes(final MigrationSteps step) {
        return times[step.ordinal()].getTime();
    }

    public long countTimes(final MigrationSteps step) {
        return counttimes[step.ordinal()].getTime();
    }

    public abstract boolean isBenchMarkMode();

    public abstract boolean isDbMigrationRequired();

    public abstract long maximumItemsToProcess(MigrationSteps step);

    public void migrationBegins() {
        overall.start();
        log.info("Migration: Begins");
    }

    public void migrationComplete(final boolean errorOccurred, final boolean convertDataStore) {
        overall.stop();
        log.info("Overall Migration took " + overall.getTime() / 1000 + " seconds");
    }

    /**
     * Expects beginCount for the same step first, because stopping a StopWatch that was never
     * started throws IllegalStateException.
     */
    public void setCount(final long count, final MigrationSteps step) {
        counts.set(step.ordinal(), count);
        counttimes[step.ordinal()].stop();
    }

    public abstract boolean skipStep(MigrationSteps step);

    public void beginCount(final MigrationSteps step) {
        counttimes[step.ordinal()].start();
    }

    public void newItem(final long currentCount, final MigrationSteps step) {
    }

    public boolean mockMessages() {
        return false;
    }

}
