/*
 * Prints migration progress from a bridge to both stdout and the log. refresh is the polling entry
 * point. It does nothing until migration has begun, and prints when the bridge allows updates and
 * the manager is running or has run. Once the manager has run and stopped, it sets the calling
 * thread's interrupt flag. printStats and getStepInformation read the bridge's current step, error
 * count and per-step MigrationStatus.
 */
package com.dorroren.management.db.migrate.console;

import com.dorroren.management.db.migrate.core.DatabaseMigrationManager;
import com.dorroren.management.db.migrate.core.IMigrationBridge;
import com.dorroren.management.db.migrate.core.MigrationProgressConstants;
import com.dorroren.management.db.migrate.core.MigrationStatus;
import com.dorroren.management.db.migrate.shell.StatsRefresher;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

public class ConsoleStatsRefresher implements StatsRefresher
{
   private final IMigrationBridge bridge;

   public ConsoleStatsRefresher(IMigrationBridge bridge)
   {
      this.bridge = bridge;
   }

   private static final MNLogger log = MNLoggerImpl.getMNLogger(ConsoleStatsRefresher.class);

   public void refresh()
   {
      try
      {
         if (!bridge.isMigrationBegan()) {
        	 return;
         }

         if ((bridge.isUpdateStats()))
         {
            if (progressVisible())
               printStats();
         }

         if (showComplete()) {
            // Throwing and catching here only turns completion into a set interrupt flag on the
            // calling thread, which a polling loop can check.
            throw new InterruptedException("Done");
         }
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
   }

   public void printStats()
   {
      // This holds the step in progress, as getCurrentStep returns; null between steps prints as
      // "--" and uppercases no label.
      com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps completedSteps = bridge.getCurrentStep();

      System.out.println("============================================");
      log.info("====================================================");
      String stepName = completedSteps == null ? "--" : completedSteps.name();
      log.info("Current Step: " + stepName + "");
      System.out.println("Current Step: " + stepName + "");
      String errorText = bridge.getTotalErrors() == 0L ? "None" : bridge.getTotalErrors() + "";
      log.info("Errors: " + errorText);
      System.out.println("Errors: " + errorText);
      log.info("");
      System.out.println("");
      String stepText = getStepInformation(completedSteps);
      log.info(stepText + "");
      System.out.println(stepText + "");
      System.out.println("============================================");
      log.info("====================================================");
   }

   
   private String getStepInformation(MigrationProgressConstants.MigrationSteps completedStep)
   {
      MigrationProgressConstants.MigrationSteps[] msteps = MigrationProgressConstants.MigrationSteps.values();
      String out = "";
      for (MigrationProgressConstants.MigrationSteps migrationStep : msteps)
      {
         // drop, index and completed are left out of the per-step table.
         if ((migrationStep.equals(com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps.drop)) || 
            (migrationStep.equals(com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps.index)) || 
            (migrationStep.equals(com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps.completed))) {
           continue;
         }
         MigrationStatus status = bridge.getStatus(migrationStep);
         // Labels are looked up by enum ordinal, so stepArray must follow the MigrationSteps
         // order.
         String label = MigrationProgressConstants.stepArray[migrationStep.ordinal()];

         if (migrationStep.equals(completedStep)) {
           label = label.toUpperCase();
         }
         out = out + label;
         out = out + ":\t";
         // A row looks like "label:\t42 / 100 (42%)\t [251]" for 42 of 100 items with a grand
         // total of 251; the in-progress step's label is uppercased.
         out = out + status.getCurrentItem() + " / " + status.getItemsToConvert();
         out = out + " (" + getProgress(status) + "%)";
         out = out + "\t";
         out = out + " [" + status.getGrandTotal() + "]";
         out = out + System.getProperty("line.separator");
      }
      return out;
   }

   public boolean showComplete() {
      DatabaseMigrationManager manager = DatabaseMigrationManager.getInstance();
      return (!manager.isRunning()) && (manager.isAlreadyRan());
   }

   public boolean progressVisible() {
      boolean visible = (DatabaseMigrationManager.getInstance().isAlreadyRan()) || (DatabaseMigrationManager.getInstance().isRunning());
      return visible;
   }

   public int getProgress(MigrationStatus status)
   {
      int progress = 0;

      if (status == null) {
         return progress;
      }

      long itemsToConvert = status.getItemsToConvert();
      long itemsCompleted = status.getCurrentItem();
      double percentage = 0.0D;

      // A zero total or zero items done returns 0, which also avoids dividing by zero.
      if ((itemsCompleted == 0L) || (itemsToConvert == 0L)) {
         return progress;
      }

      percentage = (double) itemsCompleted / itemsToConvert;

      percentage *= 100.0D;

      // The cast truncates, so 2 of 3 items gives 66.67 and then 66.
      progress = (int)percentage;

      return progress;
   }
}
