/*
 * Copies the bridge's progress into the migration window. refresh is the periodic entry point, and
 * it does nothing before the migration begins. It prints stats while the bridge allows it and
 * progress is visible. Once the manager reports a finished run, it reveals the complete button and
 * sets the calling thread's interrupt flag to signal that refreshing can stop. printStats reads
 * all values on the calling thread and hands them to the event thread with invokeLater, so the
 * labels and text areas are only touched there.
 */
package com.dorroren.management.db.migrate.gui;

import com.dorroren.management.db.migrate.core.DatabaseMigrationManager;
import com.dorroren.management.db.migrate.core.MigrationProgressConstants;
import com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps;
import com.dorroren.management.db.migrate.core.MigrationStatus;
import com.dorroren.management.db.migrate.shell.MigrationMemoryAppender;
import com.dorroren.management.db.migrate.shell.StatsRefresher;
import com.dorroren.utils.ErrorHandle;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class GUIStatsRefresher implements StatsRefresher {
	private final GUIMigrationBridge bridge;

	public GUIStatsRefresher(GUIMigrationBridge bridge) {
		this.bridge = bridge;
	}

	public void refresh() {
		try {

			if (!bridge.isMigrationBegan())
				return; // Nothing to show before the migration has begun

			if (bridge.isUpdateStats() && progressVisible()) {
				printStats();
			}

			if (showComplete()) {

				final MigrationGUI g = bridge.getGui();
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						g.getBtnComplete().setVisible(true);
						g.getBtnComplete().setEnabled(true);
					}
				});
				// Thrown only to reach the catch below, which sets the interrupt flag instead of
				// propagating.
				throw new InterruptedException("Done");
			}

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}

	}

	public void printStats() {

		// Despite the name, this is the last finished step, or null before any step has ended.
		final MigrationSteps completedSteps = bridge.getCurrentStep();

		final long totalErrors = bridge.getTotalErrors();

		MigrationSteps[] msteps = MigrationSteps.values();

		MigrationStatus[] migrationStatus = new MigrationStatus[msteps.length];
		for (int i = 0; i < msteps.length; i++) {
			migrationStatus[i] = bridge.getStatus(msteps[i]);
		}
		// The in-memory log appender registered under the name MemoryApp supplies the lines shown
		// in the logs area.
		final MigrationMemoryAppender ma = (MigrationMemoryAppender) Logger.getRootLogger().getAppender("MemoryApp");
		final int pass = bridge.getPass();
		final long countEstimate = bridge.getMigratedCountEstimate();

		final List<Exception> allErrors = bridge.getAllErrors();

		final MigrationGUI gui = bridge.getGui();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				gui.getLblPass().setText(pass + "");
				gui.getLblTotalMigrated().setText(countEstimate + "");

				gui.getLblCurrentStep().setText((completedSteps == null) ? "--" : MigrationProgressConstants.stepArray[completedSteps.ordinal()]);

				gui.getLblErrors().setText(totalErrors+"");
				// The error and log areas are cleared and rebuilt in full on every refresh.
				gui.getTxtErrors().setText("");

				for (Exception e : allErrors) {
					gui.getTxtErrors().append("=============");
					gui.getTxtErrors().append(ErrorHandle.exceptionToString(e));
					gui.getTxtErrors().append(System.getProperty("line.separator") + "");

				}

				gui.getLblRefreshDate().setText(new Date() + "");

				gui.getTxtStatistics().setText(getStepInformation(completedSteps));

				gui.getTxtLogs().setText("");
				List<String> logEntries = ma.getLogList();
				for (String l : logEntries) {
					gui.getTxtLogs().append(l);
					gui.getTxtLogs().append(System.getProperty("line.separator") + "");
				}

			}
		});
	}

	

	/**
	 * Builds one line per step except drop, index and completed, with the last finished step in
	 * upper case, for example <step>:\t250 / 1000 (25%)\t [1250].
	 */
	private String getStepInformation(MigrationSteps completedStep) {

		MigrationSteps[] msteps = MigrationSteps.values();
		StringBuilder out = new StringBuilder();
		for (MigrationSteps s : msteps) {
			if (s.equals(MigrationSteps.drop) || s.equals(MigrationSteps.index) || s.equals(MigrationSteps.completed))
				continue;

			MigrationStatus status = bridge.getStatus(s);
			String o = MigrationProgressConstants.stepArray[s.ordinal()];
			if (s.equals(completedStep)) {
				o = o.toUpperCase();
			}
			out.append(o);
			out.append(":\t");
			out = out.append(status.getCurrentItem() + " / " + status.getItemsToConvert());
			out = out.append(" (" + getProgress(status) + "%)");
			out = out.append("\t");
			out = out.append(" [" + status.getGrandTotal() + "]");
			out.append(System.getProperty("line.separator") + "");

		}
		return out.toString();

	}

	

	public boolean showComplete() {
		DatabaseMigrationManager m = DatabaseMigrationManager.getInstance();
		// True once a run has happened and none is in progress.
		return !m.isRunning() && m.isAlreadyRan();
	}

	public boolean progressVisible() {
		// Progress is shown during a run and after any finished run.
		boolean visible = DatabaseMigrationManager.getInstance().isAlreadyRan() || (DatabaseMigrationManager.getInstance().isRunning());
		return visible;

	}

	public int getProgress(MigrationStatus status) {
		int progress = 0;
		if (status == null)
			return progress;
		long itemsToConvert = status.getItemsToConvert();
		long itemsCompleted = status.getCurrentItem();

		// A null status or a zero on either side gives 0, which also avoids dividing by zero.
		if (itemsCompleted == 0 || itemsToConvert == 0)
			return progress;

		double percentage = itemsCompleted / (double) itemsToConvert;

		percentage *= 100;
		// Truncates toward zero: 1 of 3 gives 33.33, and so 33.
		progress = (int) percentage;
		return progress;
	}

}
