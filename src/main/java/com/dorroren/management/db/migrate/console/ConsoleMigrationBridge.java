/*
 * Tracks per-step migration progress and recent errors, and asks the console operator between
 * passes whether to continue. The migration calls beginStep, setCount, newItem and endStep for
 * each step; these set currentStep/completedStep and replace that step's MigrationStatus in a
 * concurrent map read by ConsoleStatsRefresher. nextPass pauses stats while handleNextPass mails
 * the admin, checks exit conditions and prompts. When no error occurred, migrationComplete writes
 * a database marker through defaultMigrateMark.
 */
package com.dorroren.management.db.migrate.console;

import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.dao.DBInfo;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.management.db.migrate.core.LoggingMigrationBridge;
import com.dorroren.management.db.migrate.core.MigrationParameters;
import com.dorroren.management.db.migrate.core.MigrationProgressConstants;
import com.dorroren.management.db.migrate.core.MigrationStatus;
import com.dorroren.management.db.migrate.shell.Migration3Utils;
import com.dorroren.message.dao.MessageStore;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class ConsoleMigrationBridge extends LoggingMigrationBridge {
	/**
	 * updateStats is cleared during the between-pass dialog and at completion so a refresher
	 * polling isUpdateStats stops printing; stopStatsRefresh is only ever set at completion.
	 */
	protected volatile boolean updateStats = true;

	protected volatile boolean stopStatsRefresh = false;

	public boolean isStopStatsRefresh() {
		return stopStatsRefresh;
	}

	public boolean isUpdateStats() {
		return updateStats;
	}

	protected final Map<MigrationProgressConstants.MigrationSteps, MigrationStatus> status = new ConcurrentHashMap<MigrationProgressConstants.MigrationSteps, MigrationStatus>();
	protected volatile MigrationProgressConstants.MigrationSteps currentStep = null;
	protected volatile MigrationProgressConstants.MigrationSteps completedStep = null;

	/**
	 * errors keeps at most the 15 most recent exceptions, guarded by its own monitor, while
	 * errorCount counts every error ever reported.
	 */
	protected List<Exception> errors = new ArrayList<Exception>();
	protected AtomicInteger errorCount = new AtomicInteger();

	protected final MigrationParameters mp;


	public ConsoleMigrationBridge(MNLogger logger, MigrationParameters mp) {
		super(logger);
		this.mp = mp;
		// Every step starts with zero counters, so getStatus, setCount and newItem always find an
		// entry.
		MigrationProgressConstants.MigrationSteps[] steps = MigrationProgressConstants.MigrationSteps.values();
		for (MigrationProgressConstants.MigrationSteps step : steps)
			status.put(step, new MigrationStatus(0L, 0L, 0L));
	}

	@Override
	public boolean skipStep(com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps step) {
		// A step is skipped only when the config/misc property migration.skip.<stepName> equals
		// "1"; a missing property defaults to "0".
		if(
				EngineGlobals.safeReturnString("config/misc", "migration.skip." + step.name(), "0").equals("1")
				) {
			log.info("Skipping " + step.name() + " due to properties configuration ... ");
			return true;
		}
		return false;
	}


	@Override
	public void endStep(MigrationProgressConstants.MigrationSteps step, long itemsProcessed) {
		super.endStep(step, itemsProcessed);
		completedStep = step;
		currentStep = null;
	}

	@Override
	public void setCount(long count,
			com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps step) {
		super.setCount(count, step);
		MigrationStatus current = status.get(step);
		// A new count resets the current item to 0 but keeps the grand total, which keeps
		// accumulating across passes.
		status.put(step, new MigrationStatus(count, 0L, current.getGrandTotal()));
	}

	@Override
	public void newItem(long currentCount,
			com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps step) {
		MigrationStatus current = status.get(step);
		// Each item replaces the entry; e.g. status (100, 41, 250) with currentCount 42 becomes
		// (100, 42, 251).
		status.put(step, new MigrationStatus(current.getItemsToConvert(), currentCount, current.getGrandTotal() + 1));
	}

	@Override
	public void beginStep(MigrationProgressConstants.MigrationSteps step) {
		super.beginStep(step);
		currentStep = step;
	}


	@Override
	public boolean nextPass(long migratedItems, int passp) {
		// The pass number is stored before the dialog so getPass reports the new pass, and stats
		// stay paused so background printing does not interleave with the menu.
		updateStats = false;
		pass.set(passp);
		boolean handled = this.handleNextPass(migratedItems, passp);
		updateStats = true;
		return handled;
	}

	public List<Exception> getAllErrors() {
		synchronized (errors) {
			return Collections.unmodifiableList(errors);
		}
	}
	/**
	 * Handle the next pass.
	 * @param migratedItems  Items migrated in this pass
	 * @param passp ID of next pass
	 * @return Should migration continue
	 */
	protected boolean handleNextPass(long migratedItems, int passp) {
		Migration3Utils.mailAdmin(mp, migratedItems, passp,log);

		// Checks run in order: exit on a zero-item pass when that option is enabled, then abort if
		// any error was ever counted, otherwise prompt the operator.
		if(mp.isExitAutomaticallyIfZeroMigrated()) {
			if(migratedItems == 0L) { 
				log.info("Exiting, since there are zero items migrated in this pass");
				return false;
			}
		}

		if(getTotalErrors() > 0) {
			log.info("You have encountered an ERROR, aborting prematurely!)");
			return false;
		}

		log.info("This pass HAS COMPLETED! A mail will be sent to the configured recipients!");
		log.info("Current information: ");
		this.refreshStats();
		log.info("There were " + migratedItems +" items migrated in this pass.");
		System.out.println("");
		System.out.println("1. Exit immediately");
		System.out.println("2. Wait 5 minutes, then do another pass.");
		System.out.println("");
		System.out.println("You have 1 hour to respond, or option 2 will be selected for you.");

		Migration3Utils.DataValidator dv = new Migration3Utils.NumericInput(1, 2);
		String prompt = "Please make a choice [" + 1 + "-" + 2 + "]:";
		// One attempt with a 3600-second limit, matching the one-hour message; readLine gives null
		// when it times out.
		ConsoleInput con = new ConsoleInput(1, 3600L, TimeUnit.SECONDS);
		try {
			String input = null;
			// Invalid entries re-prompt, each with a fresh hour; a null ends the loop and defaults
			// to "2".
			do {
				input = con.readLine(prompt);
				if(input !=null)
					input = input.trim();
			}while(input != null && !dv.validate(input));
			if(input == null)
				input = "2";
			if(input.equals("2")) {
				System.out.println("You've chosen to wait 300 seconds from " + new Date() + " ...");

				// DELAY_BETWEEN_PASSES is 5 * 60 * 1000 = 300000 ms, the 300 seconds announced
				// above.
				Thread.sleep(DELAY_BETWEEN_PASSES);
			}
			if(input.equals("1")) {
				System.out.println("Shutdown may take a couple of minutes...");
				return false;
			}
			return true;
		} catch(InterruptedException e) {
			// Restores the interrupt flag and still returns true, so an interrupted wait leads to
			// another pass rather than an exit.
			Thread.currentThread().interrupt();
			return true;
		}		
	}
	public static final long DELAY_BETWEEN_PASSES = 5 * 60 * 1000L;
	public static final long DIALOG_TIMEOUT = 60 * 60 *1000L;

	protected void refreshStats() {
		(new ConsoleStatsRefresher(this)).printStats();
	}

	@Override
	public void error(Exception e) {
		// The count is incremented before the list is trimmed, so getTotalErrors includes errors
		// already evicted from the list.
		errorCount.incrementAndGet();
		synchronized (errors) {
			errors.add(e);
			if (errors.size() > 15)
				errors.remove(0);
		}
		errorOccurred(e);
	}

	/**
	 * Subclass hook called after each error is recorded; it does nothing here.
	 */
	protected void errorOccurred(Exception e) {
	}

	@Override
	public void migrationComplete(boolean errorOccurred, boolean convertDataStore) {
		super.migrationComplete(errorOccurred, convertDataStore);
		// Completion stops stats printing for good, and the marker is written only when no error
		// occurred.
		updateStats = false;
		stopStatsRefresh = true;
		if (errorOccurred == false) {
			log.info("Writing migration complete");
			writeMigratedMark(convertDataStore);
		} else
			log.info("NOT writing migration complete or converting asconfig");
	}


	/**
	 * Subclass hook for writing the marker; here it returns "good" or "bad" from
	 * defaultMigrateMark.
	 */
	protected String writeMigratedMark(boolean convertDataStore) {
		return defaultMigrateMark(convertDataStore);
	}

	public MigrationProgressConstants.MigrationSteps getCurrentStep() {
		return currentStep;
	}

	@Override
	public MigrationStatus getStatus(MigrationProgressConstants.MigrationSteps currentTable) {
		return status.get(currentTable);
	}

	public long getTotalErrors() {
		return errorCount.get();
	}

	protected final AtomicInteger pass = new AtomicInteger(1);

	public int getPass() {
		return pass.intValue();
	}

	/**
	 * Write migration flag.
	 */
	public static String defaultMigrateMark(boolean convertDataStore) {
		// Opens its own session factory from ASConfig, then within one transaction sets DBInfo
		// DBMigrateVer to "3" and, if convertDataStore, changeStorageType to "datastore_process",
		// creating each row when absent. A data-access or runtime failure is reported and sets
		// fromException, which is passed to closeHibernate and turns the result into "bad".
		SessionFactory sf = null;
		HappyHibernate h = null;
		boolean fromException = false;
		try {
			ASConfig cfg = ASConfig.getCfg();
			Configuration hibcfg = HibernateUtil.generateConfigration(cfg);
			sf = HibernateUtil.getSessionFactory(cfg.getDBDriver(), cfg.getDBURL(), cfg.getDBUser(),
					cfg.getDBPass(), hibcfg, false);
			Session hsession = sf.openSession();
			h = new HappyHibernate(hsession);
			hsession.beginTransaction();
			DBInfo dbInfo = MessageStore.getInstance().dbInfo(hsession).getPropertyValue("DBMigrateVer");
			if (dbInfo == null) {
				hsession.save(new DBInfo("DBMigrateVer", "3"));
			} else {
				dbInfo.setValue("3");
				hsession.save(dbInfo);
			}
			if(convertDataStore)
			{
				DBInfo storageTypeInfo = MessageStore.getInstance().dbInfo(hsession).getPropertyValue("changeStorageType");
				if (storageTypeInfo == null) {
					hsession.save(new DBInfo("changeStorageType", "datastore_process"));
				} else {
					storageTypeInfo.setValue("datastore_process");
					hsession.save(storageTypeInfo);
				}
			}
		} catch (RetainMessageDataAccessException e) {
			fromException = true;
			ErrorHandle.reportError("fixSchema", e);
		} catch (RuntimeException e) {
			fromException = true;
			ErrorHandle.reportError("fixSchema", e);
		} finally {
			if (h != null)
				h.closeHibernate(fromException);
			// Failures while closing the factory are swallowed so they cannot replace the returned
			// result.
			if (sf != null) {
				try {
					sf.close();
				} catch (Exception e) {

				}
			}
		}
		return !fromException?"good" : "bad";
	}
	public static void main(String[] args) {
		// Prints free heap before and after filling a map with 50000 random UUID keys, giving a
		// rough memory figure; System.gc is only a request.
		System.gc();
		System.out.println(Runtime.getRuntime().freeMemory() + "");
		Map<String , Long> map = new HashMap<String,Long>();
		for(int i = 0; i< 50000;i++) {
			map.put(UUID.randomUUID().toString(), new Long(34343443L));
		}
		System.gc();
		System.out.println(Runtime.getRuntime().freeMemory() + "");
	}
}
