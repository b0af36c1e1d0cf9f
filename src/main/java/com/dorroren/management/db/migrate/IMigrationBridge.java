package com.dorroren.management.db.migrate;

import com.dorroren.management.db.migrate.MigrationConstants.MigrationSteps;

/**
 * Configuration for the database migration
 */
public interface IMigrationBridge {
    /** Return true if a database migration is required */
    boolean isDbMigrationRequired();

    /** Signals when the entire Migration is about to begin */
    void migrationBegins();

    /** Signals when the entire Migration has completed */
    void migrationComplete(boolean errorOccurred, boolean convertDataStore);

    /**
     * Whether the migration runs in benchmark mode
     */
    boolean isBenchMarkMode();

    /**
     * Easy way to disable a particular step
     * 
     * @param step
     *            Name of the step
     */
    boolean skipStep(MigrationSteps step);

    /**
     * Return the expected maximum number of items that will be processed.
     * 
     * @param step
     *            The step to be processed
     */
    long maximumItemsToProcess(MigrationSteps step);

    /**
     * Signal following this step has begun
     * 
     * @param step
     */
    void beginStep(MigrationSteps step);

    /**
     * Signal following this step has ended
     * 
     * @param step
     */
    void endStep(MigrationSteps step, long itemsProcessed);

    /**
     * Signal that counting the items of this step is about to begin
     */
    void beginCount(MigrationSteps step);

    /**
     * Signal that a count has just occured
     * 
     * @param count
     */
    void setCount(long count, MigrationSteps step);

    /**
     * Notification for each item that is just about to be processed
     * 
     * @param currentCount
     */
    void newItem(long currentCount, MigrationSteps step);

    /**
     * Determine if messages should be mocked
     * 
     * @return True if messages should be mocked
     */
    boolean mockMessages();

}
