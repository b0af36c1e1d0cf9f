/*
 * Partial IMigrationBridge that times and logs a migration. Per step, indexed by the enum ordinal,
 * it keeps one StopWatch for the step, one for counting its items, and the reported count, plus
 * one watch for the whole run. beginStep/endStep, beginCount/setCount and
 * migrationBegins/migrationComplete must be called in those pairs; item handling, skipping,
 * errors, passes and status are left to subclasses.
 */
package com.dorroren.management.db.migrate.core;

import com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps;
import com.pelvidex.logging.MNLogger;

import java.util.concurrent.atomic.AtomicLongArray;

import org.apache.commons.lang.time.StopWatch;

public abstract class LoggingMigrationBridge implements IMigrationBridge {
	
	protected final StopWatch[] times = new StopWatch[MigrationProgressConstants.MigrationSteps.values().length];
	protected final StopWatch[] counttimes = new StopWatch[MigrationProgressConstants.MigrationSteps.values().length];
	/**
	 * Holds the latest count reported per step; the atomic array lets any thread set a slot
	 * without extra locking.
	 */
	protected final AtomicLongArray counts = new AtomicLongArray(MigrationProgressConstants.MigrationSteps.values().length);
	protected final MNLogger log;
	protected final StopWatch overall=new StopWatch();
	
	protected volatile boolean migrationBegan;
	
	@Override
	public boolean isMigrationBegan() {
		return migrationBegan;
	}

	public LoggingMigrationBridge(MNLogger log) {
		this.log = log;
		for (int i=0; i<times.length; i++) {
			times[i] = new StopWatch();
			counttimes[i] = new StopWatch();
		}
	}

	@Override
	public void beginStep(MigrationSteps step) {
		
		// A stopped StopWatch refuses to start again, so the reset lets a step's watch be reused
		// if that step begins a second time.
		times[step.ordinal()].reset();
		times[step.ordinal()].start();
		log.info("STEP " + step + " begins.");
	}

	@Override
	public void endStep(MigrationSteps step, long Count) {
		times[step.ordinal()].stop();
		// getTime is in milliseconds and the integer division truncates, so 1999 ms logs as 1
		// second.
		log.info("Step " + step + " took: " + times[step.ordinal()].getTime()/1000 + " seconds to process approximately " + Count + " items");
	}

	public long getTotalTimes(MigrationSteps step) {
		return times[step.ordinal()].getTime();
	}

	public long countTimes(MigrationSteps step) {
		return counttimes[step.ordinal()].getTime();
	}

	@Override
	public void migrationBegins() {

		// overall is never reset, so this start succeeds only for the first run through this
		// bridge instance.
		overall.start();
		log.info("Migration: Begins");
		migrationBegan=true;
	}

	@Override
	public void migrationComplete(boolean errorOccurred, boolean convertDataStore) {

		overall.stop();
		log.info("Overall Migration took " + (overall.getTime()/1000) + " seconds");
		
	}

	@Override
	public void setCount(long count, MigrationSteps step) {
		counts.set(step.ordinal(), count);
		// Stopping throws if beginCount has not started this step's count watch, so beginCount
		// must come first.
		counttimes[step.ordinal()].stop();
	}

	@Override
	public void beginCount(MigrationSteps step) {
		counttimes[step.ordinal()].reset();
		counttimes[step.ordinal()].start();
	}

	@Override
	public abstract void newItem(long itemId, MigrationSteps step);

	@Override
	public abstract boolean skipStep(MigrationSteps step);

	@Override
	public abstract void error(Exception error);

	@Override
	public abstract boolean nextPass(long itemId, int pass);

	@Override
	public abstract MigrationStatus getStatus(MigrationSteps step);

}
