package com.dorroren.management.db.migrate;

/**
 * Immutable progress snapshot. Every field is final, so each update needs a new bean.
 */
public class MigrationStatusBean {
    /**
     * Current table that is being converted
     */
    private final MigrationConstants.MigrationSteps tableName;

    /**
     * Number of items converted so far
     */
    private final long itemsConverted;

    /**
     * Total items to convert within this table
     */
    private final long totalItemsToConvert;

    /**
     * Set independently of error, so this can be true while error is null.
     */
    private final boolean errorsOccurred;

    /**
     * Null when no error was supplied. toString leaves it out.
     */
    private final Throwable error;

    /**
     * @param tableName
     *            Current table that is being converted
     * @param itemsConverted
     *            Number of items converted so far
     * @param totalItemsToConvert
     *            Total items to convert within
     * @param errorsOccurred
     *            Have any errors occurred during your migration
     * @param error
     *            The error that occurred, if any
     */
    public MigrationStatusBean(final MigrationConstants.MigrationSteps tableName, final long itemsConverted, final long totalItemsToConvert,
            final boolean errorsOccurred, final Throwable error) {
        // A null tableName is allowed, and getCompletedSteps then returns a blank.
        this.tableName = tableName;
        this.itemsConverted = itemsConverted;
        this.totalItemsToConvert = totalItemsToConvert;
        this.errorsOccurred = errorsOccurred;
        this.error = error;
    }

    /**
     * @return Current table that is being converted
     */
    public MigrationConstants.MigrationSteps getTableName() {
        return tableName;
    }

    /**
     * @return Number of items converted so far within the table
     */
    public long getItemsConverted() {
        return itemsConverted;
    }

    /**
     * @return Total items to convert within the table
     */
    public long getTotalItemsToConvert() {
        return totalItemsToConvert;
    }

    /**
     * @return True if errors have occurred
     */
    public boolean isErrorsOccurred() {
        return errorsOccurred;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("MigrationStatusBean [errorsOccurred=");
        builder.append(errorsOccurred);
        builder.append(", itemsConverted=");
        builder.append(itemsConverted);
        builder.append(", tableName=");
        builder.append(tableName);
        builder.append(", totalItemsToConvert=");
        builder.append(totalItemsToConvert);
        builder.append("]");
        return builder.toString();
    }

    public Throwable getError() {
        return error;
    }

}
