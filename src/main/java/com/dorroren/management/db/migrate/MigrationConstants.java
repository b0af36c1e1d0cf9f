/*
 * Maps migration steps to user-facing labels and builds the HTML list of finished steps. The first
 * ten enum constants line up with stepArray by ordinal. The final constant, completed, has no
 * label of its own.
 */
package com.dorroren.management.db.migrate;

/**
 * Class to hold constants for the Migration Java class
 */
public class MigrationConstants {
    private static final String step1 = "Step 1/10 - Preparing for migration";

    private static final String step2 = "Step 2/10 - Converting Folders";

    private static final String step3 = "Step 3/10 - Converting Messages";

    private static final String step4 = "Step 4/10 - Converting Documents";

    private static final String step5 = "Step 5/10 - Converting Datastore";

    private static final String step6 = "Step 6/10 - Converting Message Attachments";

    private static final String step7 = "Step 7/10 - Converting Message Properties";

    private static final String step8 = "Step 8/10 - Converting Message Recipients";

    private static final String step9 = "Step 9/10 - Converting Sender UUIDs";

    private static final String step10 = "Step 10/10 - Rebuilding indexes";

    private static final String completed1 = " ... completed<br />";

    /**
     * Order matters: each ordinal indexes stepArray and sets how many labels count as finished.
     */
    public static enum MigrationSteps {
        drop, t_folder, t_message, t_document, t_dsref, t_message_attachments, t_message_properties, t_message_recipients,
        t_message_properties_sender_uuid, index, completed
    };

    /**
     * A null step gives an empty string. The completed ordinal (10) is past the array end, and the
     * resulting ArrayIndexOutOfBoundsException is caught, so it also gives "".
     */
    public static String getStepInformation(final MigrationSteps currentTable) {
        String stepInformation = "";
        if (currentTable == null) {
            return stepInformation;
        }
        try {
            stepInformation = stepArray[currentTable.ordinal()];
        } catch (final IndexOutOfBoundsException e) {
        }

        return stepInformation;
    }

    private static final String[] stepArray = { step1, step2, step3, step4, step5, step6, step7, step8, step9, step10, };

    /**
     * Pass in the status bean and we work out the current table/step completed and generate some text that can be presented to the
     * user
     */
    public static String getCompletedSteps(final MigrationStatusBean status) {
        final MigrationSteps currentTable = status.getTableName();
        StringBuilder sb = new StringBuilder(" ");
        if (currentTable != null) {
            final int upperBound = currentTable.ordinal();
            for (int i = 0; i < upperBound; i++) {
                sb.append(stepArray[i]).append(completed1);
            }
            // At completed with either count zero, the list of finished steps is replaced by a
            // single space.
            if (currentTable.equals(MigrationSteps.completed)
                    && (status.getItemsConverted() == 0 || status.getTotalItemsToConvert() == 0)) {
                sb = new StringBuilder(" ");
            }

        }
        return sb.toString();
    }

    /**
     * Prints the six finished-step labels from the example above, one per line.
     */
    public static void main(final String[] args) {
        String g = getCompletedSteps(new MigrationStatusBean(MigrationSteps.t_message_properties, 400, 40000, false, null));
        g = g.replace("<br />", "\n");
        System.out.println(g);
    }

}
