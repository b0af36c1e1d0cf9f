package com.dorroren.management.db.migrate.core;

import com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps;

import java.util.List;

/**
 * Callback through which a migration reports progress and errors for each step. Steps are
 * identified by MigrationSteps.
 */
public interface IMigrationBridge 
{
	void migrationBegins();	
	void migrationComplete(boolean errorOccurred,boolean convertDataStore);
	
	boolean skipStep(MigrationSteps step);	
	void beginStep(MigrationSteps step);
	void endStep(MigrationSteps step, long itemsProcessed);
	void beginCount(MigrationSteps step);
	/**
	 * The count comes before the step here, while newItem takes the item id first.
	 */
	void setCount(long count,MigrationSteps step);
	void newItem(long itemId,MigrationSteps step);
	boolean nextPass(long itemId,int pass);
	void error(Exception error);
	
	MigrationStatus getStatus(MigrationSteps step);
	List<Exception> getAllErrors();
	long getTotalErrors();
	
	MigrationSteps getCurrentStep();
	
	/**
	 * Whether or not to collect stats per item while in a migration step.  During certain step, however, the step could collect information at a much higher rate (multiple items per second) and should
	 * have a way to turn this off so it doesn't slow down the migration
	 * @return ifs its ok/not ok to update stats
	 */
	boolean isUpdateStats();
	
	boolean isMigrationBegan();
	int getPass();

	
	
}
