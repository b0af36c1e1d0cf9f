/*
 * Adapts migration progress callbacks to the Swing migration window. Per-step counters, the last
 * finished step, a running item estimate and recent errors are kept in thread-safe fields that
 * GUIStatsRefresher reads from other threads. At the end of each pass, nextPass suspends stat
 * updates and mails the admin. It then either stops on errors or on zero migrated items, or asks
 * the user through CustomDialog. When told to continue, it waits five minutes before the next
 * pass. migrationComplete stops refreshing and writes the migrated mark only when no error
 * occurred.
 */
package com.dorroren.management.db.migrate.gui;

import com.dorroren.engine.EngineGlobals;
import com.dorroren.management.db.migrate.console.ConsoleMigrationBridge;
import com.dorroren.management.db.migrate.core.LoggingMigrationBridge;
import com.dorroren.management.db.migrate.core.MigrationParameters;
import com.dorroren.management.db.migrate.core.MigrationProgressConstants;
import com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps;
import com.dorroren.management.db.migrate.core.MigrationStatus;
import com.dorroren.management.db.migrate.shell.Migration3Utils;
import com.pelvidex.logging.MNLogger;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JOptionPane;

public class GUIMigrationBridge extends LoggingMigrationBridge {
	
	
	/**
	 * Cleared while a pass-end prompt is pending and after completion, so periodic refreshes skip
	 * printing stats.
	 */
	protected volatile boolean updateStats=true;
	protected volatile boolean stopStatsRefresh =false;

	public boolean isStopStatsRefresh() {
		return stopStatsRefresh;
	}

	

	public boolean isUpdateStats() {
		return updateStats;
	}

	/**
	 * The constructor fills this with a zero status for every step, so a lookup for any step does
	 * not return null.
	 */
	protected final Map<MigrationSteps, MigrationStatus> status = new ConcurrentHashMap<MigrationProgressConstants.MigrationSteps, MigrationStatus>();
	protected volatile MigrationSteps currentStep = null;
	protected volatile MigrationSteps completedStep = null;

	/**
	 * Holds at most the 15 most recent errors and is guarded by its own monitor; errorCount counts
	 * every error ever reported.
	 */
	protected final List<Exception> errors = new ArrayList<Exception>();

	protected final AtomicInteger errorCount = new AtomicInteger();

	protected final MigrationParameters mp;

	private final MigrationGUI gui;

	protected final AtomicLong migratedCountEstimate = new AtomicLong();

	protected final AtomicInteger pass = new AtomicInteger(1);

	/**
	 * Pause between passes in milliseconds; 300000 ms is five minutes.
	 */
	protected static final long DELAY = 300000;
	
	public int getPass() {
		return pass.intValue();
	}

	public long getMigratedCountEstimate() {
		return migratedCountEstimate.longValue();
	}

	

	public GUIMigrationBridge(final MNLogger logger, final MigrationParameters mp, final MigrationGUI gui) {
		super(logger);
		this.mp = mp;
		this.gui = gui;
		MigrationSteps[] steps = MigrationProgressConstants.MigrationSteps.values();
		for (MigrationSteps s : steps) {
			status.put(s, new MigrationStatus(0, 0, 0));
		}
	}

	@Override
	public boolean skipStep(MigrationSteps step) {
		// A step is skipped only when the config/misc property migration.skip.<step name> equals
		// "1". A missing property defaults to "0".
		if (EngineGlobals.safeReturnString("config/misc","migration.skip."+step.name(),"0").equals("1")) {
			log.info("Skipping "+step.name()+" due to properties configuration ... ");
			return true;
		}
		return false;
	}
	

	@Override
	public void endStep(MigrationSteps s, long count) {
		super.endStep(s, count);
		// getCurrentStep reports this last finished step, not the step in progress.
		completedStep = s;
		currentStep = null;
	}

	@Override
	public void setCount(long count, MigrationSteps s) {
		super.setCount(count, s);
		MigrationStatus s2 = status.get(s);
		// A new count resets the current item to 0 but keeps the accumulated grand total for the
		// step.
		status.put(s, new MigrationStatus(count, 0, s2.getGrandTotal()));
	}

	@Override
	public void newItem(long currentCount, MigrationSteps s) {
		MigrationStatus s2 = status.get(s);
		migratedCountEstimate.incrementAndGet();
		// Statuses are replaced rather than changed. The grand total grows by one per item (3
		// becomes 4) and survives later setCount calls.
		status.put(s, new MigrationStatus(s2.getItemsToConvert(), currentCount, s2.getGrandTotal() + 1));

	}

	@Override
	public void beginStep(MigrationSteps s) {
		super.beginStep(s);
		currentStep = s;

	}

	@Override
	public boolean nextPass(long migratedItems, int pass) {
	 this.updateStats=false;
	 this.pass.set(pass);
	 // Stats printing is suspended while the prompt and the between-pass wait run, then resumed
	 // whatever the answer.
	 boolean proceed= handleNextPass(migratedItems,pass);
	 this.updateStats=true;
	 return proceed;
	}

	public List<Exception> getAllErrors() {
		synchronized (errors) {
			// Returns a read-only view backed by the live list, not a copy.
			return Collections.unmodifiableList(errors);
		}
	}


	/**
	 * Mails the administrator, then asks the user whether another pass should run.
	 */
	protected boolean handleNextPass(final long migratedItems, int pass) {

		try {
			log.info("This pass HAS COMPLETED! A mail will be sent to the configured recipients!");
			refreshStats();
			final MigrationGUI g = gui;
			Migration3Utils.mailAdmin(mp, migratedItems, pass, log);

			// Any error counted so far, in this or an earlier pass, ends the migration after an
			// error message is shown.
			if (getTotalErrors() > 0) {
				log.info("Encountered an ERROR, and will abort");
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(g, "There was an error and the migration has stopped", "Error", JOptionPane.ERROR_MESSAGE);
					}
				});
				return false;
			}
			refreshStats();
			if (mp.isExitAutomaticallyIfZeroMigrated() && migratedItems == 0) {
				log.info("Exiting, since there are zero items migrated in this pass");
				return false;
			}
			log.info("postZeroItemsCheck");
	
			log.info("There were " + migratedItems + " items migrated in this pass.");

			// Starts true, so an interrupted or failed dialog run counts as continue.
			final AtomicBoolean ab = new AtomicBoolean(true);
			try {
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {		
						// The dialog times out after 3600 seconds. Its constructor blocks on the
						// event thread until the dialog is closed.
						CustomDialog cd = new CustomDialog(g, 3600, migratedItems);
						ab.set(cd.isProceedWithMigration());
					}
				});
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				log.error("", e);
			}
			boolean result =ab.get();
			if (result) {
				log.info("Will wait for " + (DELAY / 1000) + " seconds. ");
				refreshStats();
				try {
					// Sleeps on the calling thread, which cannot be the event thread because
					// invokeAndWait is used above. An interrupt cuts the wait short and restores
					// the flag.
					Thread.sleep(DELAY);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}else{
				log.info("Preparing to exit...");
				refreshStats();
			}
			return ab.get();
		} catch (Throwable t) {
			t.printStackTrace();
			log.error("", t);
			return false;
		}
	}

	public void refreshStats() {
		new GUIStatsRefresher(this).printStats();
	}

	@Override
	public void error(Exception e) {
		errorCount.incrementAndGet();
		synchronized (errors) {
			errors.add(e);
			// Drops the oldest entry once the list passes 15, so the 16th error evicts the first.
			if (errors.size() > 15) {
				errors.remove(0);
			}
		}
		errorOccurred(e);
	}

	/**
	 * Hook for subclasses, called after each error is recorded; it does nothing here.
	 */
	protected void errorOccurred(Exception e) {
	}

	@Override
	public void migrationComplete(boolean errorOccurred2, boolean convertDataStore) {
		super.migrationComplete(errorOccurred2, convertDataStore);
		// Both flags tell GUIStatsRefresher that no more progress updates should be drawn.
		updateStats=false;
		stopStatsRefresh =true;
		if (!errorOccurred2) {
			log.info("Writing migration complete");
			writeMigratedMark(convertDataStore);
			
		} else {
			log.info("NOT writing migration complete or converting asconfig");
		}
	}

	protected String writeMigratedMark(boolean convertDataStore) {

		return ConsoleMigrationBridge.defaultMigrateMark(convertDataStore);

	}

	public MigrationSteps getCurrentStep() {
		return completedStep;
	}

	@Override
	public MigrationStatus getStatus(MigrationSteps currentTable) {
		return status.get(currentTable);
	}

	public long getTotalErrors() {
		return errorCount.get();
	}

	public MigrationGUI getGui() {
		return gui;
	}

}
