/*
 * Records whether an interrupted migration must resume and where: the step and the last item that
 * succeeded. The defaults mean that no resume is needed.
 */
package com.dorroren.management.db.migrate;

import java.io.Serializable;

public class MigrationResumeDetails implements Serializable {
    /**
     * A fixed value keeps existing serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -9027218273353682960L;

    private boolean resumeRequired = false;

    private MigrationConstants.MigrationSteps resumeTableName = null;

    private long resumeOnItem = 0;

    public boolean isResumeRequired() {
        return resumeRequired;
    }

    public void setResumeRequired(final boolean resumeRequired) {
        this.resumeRequired = resumeRequired;
    }

    public MigrationConstants.MigrationSteps getResumeTableName() {
        return resumeTableName;
    }

    public void setResumeTableName(final MigrationConstants.MigrationSteps resumeTableName) {
        this.resumeTableName = resumeTableName;
    }

    public long getResumeOnItem() {
        return resumeOnItem;
    }

    public void setResumeOnItem(final long resumeOnItem) {
        this.resumeOnItem = resumeOnItem;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Resume required: ").append(this.resumeRequired).append("  ");
        sb.append("Current table: ").append(this.resumeTableName).append("  ");
        sb.append("Last successful item: ").append(this.resumeOnItem);
        return sb.toString();
    }
}
