/*
 * Holds the migration progress a polling UI reads and turns it into display text, a percentage and
 * button states. Progress lives in one immutable MigrationStatusBean held in a volatile field and
 * replaced whole, so a single read gives matching counts. Button and visibility checks read the
 * flags of the DatabaseMigrationManager singleton.
 */
package com.dorroren.management.db.migrate;

import com.dorroren.management.db.migrate.MigrationConstants.MigrationSteps;

public class DatabaseMigrationBean {
    /**
     * When true, the start button may be enabled even if the bridge reports no migration is
     * required.
     */
    public static final boolean DEBUG = false;

    /**
     * The initial snapshot has no step and zero counts, so the step and row text stay empty until
     * the first update.
     */
    private volatile MigrationStatusBean status = new MigrationStatusBean(null, 0, 0, false, null);

    public void setStatus(MigrationStatusBean status) {
        this.status = status;
    }

    public MigrationStatusBean getStatus() {
        return status;
    }

    private volatile String errorHappened = "";

    public String getErrorHappened() {
        return errorHappened;
    }

    public void setErrorHappened(String error) {
        errorHappened = error;
    }

    public String getCompletedSteps() {
        return MigrationConstants.getCompletedSteps(getStatus());
    }

    public String getStepInformation() {
        return MigrationConstants.getStepInformation(getStatus().getTableName());
    }

    /**
     * Example: 400 converted of 40000 gives "   ...   400/40000". If either count is zero the
     * result is an empty string.
     */
    public String getRowProgress() {
        final MigrationStatusBean s = getStatus();
        final StringBuilder rowProgress = new StringBuilder();
        if (s.getItemsConverted() != 0 && s.getTotalItemsToConvert() != 0) {
            rowProgress.append("   ...   ");
            rowProgress.append(s.getItemsConverted());
            rowProgress.append("/");
            rowProgress.append(s.getTotalItemsToConvert());
        }

        return rowProgress.toString();
    }

    /**
     * Example: 400 / 40000 = 0.01, times 100 gives 1. The cast truncates, so 39999/40000 gives 99,
     * not 100. The zero check keeps the double division from producing NaN or Infinity.
     */
    public int getProgress() {
        int progress = 0;
        if (getItemsConverted() != 0 && getItemsToConvert() != 0) {
            double percentage = (double) getItemsConverted() / (double) getItemsToConvert();
            percentage *= 100;
            progress = (int) percentage;
        }

        return progress;
    }

    public long getItemsConverted() {
        return getStatus().getItemsConverted();
    }

    public long getItemsToConvert() {
        return getStatus().getTotalItemsToConvert();
    }

    /**
     * Keeps the counts and error but moves the step to completed and sets errorsOccurred to false
     * in the new snapshot. The user message is chosen from the old snapshot read beforehand.
     */
    public void onComplete() {
        final MigrationStatusBean s = getStatus();
        setStatus(new MigrationStatusBean(MigrationSteps.completed, s.getItemsConverted(), s.getTotalItemsToConvert(),
                false, s.getError()));
        if (s.isErrorsOccurred()) {
            setErrorHappened("Error has occurred please contact support for assistance");
        }
    }

    /**
     * Enabled only when no run is active, none has finished, and the bridge requires a migration
     * or DEBUG is true.
     */
    public boolean enableStartButton(IMigrationBridge n) {
        final DatabaseMigrationManager m = DatabaseMigrationManager.getInstance();
        return (!m.isRunning() && !m.isAlreadyRan() && (n.isDbMigrationRequired() || DEBUG));
    }

    public boolean enableCancelButton() {
        final DatabaseMigrationManager m = DatabaseMigrationManager.getInstance();
        return m.isRunning() && !m.isCalledCancel();
    }

    public boolean progressVisible() {
        final boolean r = DatabaseMigrationManager.getInstance().isAlreadyRan()
                || DatabaseMigrationManager.getInstance().isRunning();
        return r;
    }

    public boolean runPoll() {
        final DatabaseMigrationManager m = DatabaseMigrationManager.getInstance();
        return m.isRunning();
    }

    public boolean showComplete() {
        final DatabaseMigrationManager m = DatabaseMigrationManager.getInstance();
        return !m.isRunning() && m.isAlreadyRan();
    }

}
