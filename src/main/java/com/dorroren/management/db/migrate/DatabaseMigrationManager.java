/*
 * Runs at most one database migration per singleton on a single-thread executor and tracks its
 * lifecycle flags for polling UI code. start() submits a TaskWrapper under the executor's monitor.
 * The task's finally block marks the run finished, completes the shared bean and clears isRunning.
 * cancel() interrupts the submitted task. The first session user seen is recorded and later
 * sessions are compared against it.
 */
package com.dorroren.management.db.migrate;

import com.dorroren.utils.JSPLogger;
import com.dorroren.utils.NamedThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DatabaseMigrationManager {
    private static final DatabaseMigrationManager instance = new DatabaseMigrationManager();

    public static DatabaseMigrationManager getInstance() {
        return instance;
    }

    private final ExecutorService exec = Executors.newSingleThreadExecutor(new NamedThreadFactory("DBMigrationThread",
            true));

    /**
     * Guarded by the monitor on exec. It is non-null from start() until cancel().
     */
    private Future<Boolean> submittedTask = null;

    /**
     * Shares its DatabaseMigrationBean with UI code through getBean() and getStatus().
     */
    private final DatabaseMigration coreMigration = new DatabaseMigration(new DatabaseMigrationBean());

    /**
     * Guarded by this object's monitor through the synchronized accessors.
     */
    private String user;

    /**
     * These volatile flags are written on the migration thread and read by UI polls on other
     * threads.
     */
    private volatile boolean isRunning;

    private volatile boolean alreadyRan;

    private volatile boolean calledCancel;

    /**
     * Adapts the migration call to the executor and turns any exception into a false result.
     */
    public static class TaskWrapper implements Callable<Boolean> {
        private final DatabaseMigrationManager dbMigration;

        private final String user;

        private final String password;

        private final IMigrationBridge bridge;

        public TaskWrapper(final DatabaseMigrationManager copy, final String user, final String password,
                final IMigrationBridge bridge) {
            dbMigration = copy;
            this.user = user;
            this.password = password;
            this.bridge = bridge;
        }

        /**
         * The finally block writes alreadyRan before clearing isRunning. A poller that sees
         * isRunning false therefore also sees alreadyRan true, which is the state showComplete()
         * tests for.
         */
        public Boolean call() throws Exception {
            try {

                return dbMigration.coreMigration.migrateDatabase(user, password, bridge);
            } catch (final Exception e) {
                JSPLogger.getLogger().error("Cancelling dbmigration", e);
                return false;
            } finally {
                dbMigration.alreadyRan = true;
                dbMigration.coreMigration.getBean().onComplete();
                dbMigration.isRunning = false;
            }
        }
    }

    public DatabaseMigrationManager() {
    }

    public ExecutorService getExecutor() {
        return exec;
    }

    public void start(final String dbUser, final String dbPassword, final IMigrationBridge bridge) {

        synchronized (exec) {
            // Together these checks make repeated start calls do nothing once a run is submitted,
            // active or finished.
            if (submittedTask == null && !isRunning && !alreadyRan) {

                // Set before submitting, so that polls immediately report a run in progress.
                isRunning = true;
                submittedTask = exec.submit(new TaskWrapper(this, dbUser, dbPassword, bridge));
                isRunning = true;
            }
        }

    }

    /**
     * Cancels with interruption. Whether the migration actually stops depends on migrateDatabase
     * responding to the interrupt. calledCancel makes enableCancelButton() return false
     * afterwards.
     */
    public void cancel() {
        synchronized (exec) {
            if (submittedTask != null) {
                calledCancel = true;
                submittedTask.cancel(true);
                submittedTask = null;
            }
        }
    }

    /**
     * The first non-null session user wins and later calls are ignored. A null session or missing
     * attribute leaves it null, so a later call can still set it.
     */
    public synchronized void setUser(final IMigrationSessionHolder session) {
        if (user == null) {
            user = getSessionUser(session);
        }
    }

    private String getSessionUser(final IMigrationSessionHolder session) {
        if (session != null) {
            return session.getAttribute("dbmigration.user");
        } else {
            return null;
        }
    }

    public synchronized String getUser() {
        return user;
    }

    /**
     * shutdownNow interrupts a running task. The wait is bounded to 30 seconds, and an interrupt
     * during the wait is re-asserted on the calling thread.
     */
    public static void close() {
        final ExecutorService exec = getInstance().getExecutor();
        exec.shutdown();
        exec.shutdownNow();

        try {
            exec.awaitTermination(30, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public DatabaseMigrationBean getBean() {
        return coreMigration.getBean();
    }

    public MigrationStatusBean getStatus() {
        return coreMigration.getBean().getStatus();
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(final boolean isRunning) {
        this.isRunning = isRunning;
    }

    public boolean isAlreadyRan() {
        return alreadyRan;
    }

    public void setAlreadyRan(final boolean alreadyRan) {
        this.alreadyRan = alreadyRan;
    }

    public boolean isCalledCancel() {
        return calledCancel;
    }

    public void setCalledCancel(final boolean calledCancel) {
        this.calledCancel = calledCancel;
    }

    /**
     * False when either side is null; otherwise the strings must match exactly, so "admin" and
     * "Admin" differ.
     */
    public boolean isAppropriateUser(final IMigrationSessionHolder session) {
        final String sessionUser = getSessionUser(session);
        final String currentUser = getUser();

        if (sessionUser == null || currentUser == null) {
            return false;
        } else {
            return sessionUser.equals(currentUser);
        }
    }

}
