/*
 * Command-line tool that runs the migration against a real database to estimate how long it takes,
 * then drops the migrated tables. main reads optional interval and sample-size arguments and
 * collects connection settings through BenchmarkUtils. It updates the schema, then runs
 * DatabaseMigrationManager with a BenchMarkMigrationBridge while a BenchmarkThread prints progress
 * until the migration bean reports completion. After joining that thread, finalResults scales the
 * tail-sample times up to full row counts and prints an estimate, and dropTables runs a fixed list
 * of DROP and UPDATE statements. The argument "abort" skips the migration and only drops the
 * tables.
 */
package com.dorroren.management.db.migrate;

import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.hibernate.HibernateSFConfiguration;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.management.db.migrate.MigrationConstants.MigrationSteps;
import com.dorroren.migrate.MigrateDB;
import com.dorroren.utils.StringUtils;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.hibernate.jdbc.Work;

public class Benchmark {

    private static final MNLogger log;

    static {
        // Removes every existing root appender so log output goes only to the temp file; if
        // creating that file fails, the stack trace is printed and the root logger is left with no
        // appenders.
        Logger.getRootLogger().removeAllAppenders();

        Appender appender = null;
        try {
            // The appender opens in append mode on a new temp file named with the "benchmark-"
            // prefix.
            appender = new FileAppender(new PatternLayout("%d{HH:mm:ss,SSS} %c{1} - %m%n"), File.createTempFile("benchmark-", ".log").getAbsolutePath(), true);
            appender.setName("FileApp");
            System.out.println("\nLogging to: " + ((FileAppender) appender).getFile() + "\n");
            Logger.getRootLogger().addAppender(appender);
        } catch (IOException e) {
            e.printStackTrace();
        }
        log = MNLoggerImpl.getMNLogger(Benchmark.class);
    }

    /**
     * Monitor thread that wakes once a second and prints migration progress every interval
     * milliseconds.
     */
    private final static class BenchmarkThread extends Thread {

        private final long interval;

        private BenchmarkThread(long interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            // Starting above interval makes the first loop print at once.
            long slept = this.interval + 1;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // With interval 30000, slept must reach 31000 after a print, so stats appear
                    // about every 31 seconds.
                    if (slept > interval) {
                        this.printStats();
                        slept = 0;
                    }
                    Thread.sleep(1000L);
                    slept += 1000L;
                } catch (InterruptedException ex) {
                    // printStats throws "Done" once the bean shows completion; restoring the flag
                    // and breaking ends the thread, which releases main's join.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        private void printStats() throws InterruptedException {
            final DatabaseMigrationManager manager = DatabaseMigrationManager.getInstance();
            final DatabaseMigrationBean bean = manager.getBean();
            if (bean.progressVisible()) {
                log.info(bean.getCompletedSteps());
                System.out.println(bean.getCompletedSteps());
                log.info("");
                System.out.println("");
                // Step information contains HTML line breaks, which become newlines for the
                // console.
                final String stepInfo = bean.getStepInformation().replace("<br />", "\n");
                log.info("Current Step: " + stepInfo);
                System.out.println("Current Step: " + stepInfo);
                final String error = bean.getErrorHappened();

                log.info("Errors: " + (StringUtils.isEmpty(error) ? "None" : error));
                System.out.println("Errors: " + (StringUtils.isEmpty(error) ? "None" : error));

                log.info("Percentage of current step: " + bean.getProgress());
                System.out.println("Percentage of current step: " + bean.getProgress());
            }
            // This exception is how the thread ends when the migration finishes.
            if (bean.showComplete()) {
                throw new InterruptedException("Done");
            }
        }

    }

    public static void main(String[] args) throws RetainMessageDataAccessException, InterruptedException {

        long dinterval = 30000L;
        long dsampling = 250000L;
        long ddinterval = dinterval;

        boolean abortMode = false;

        if (args != null) {
            if (args.length > 0) {
                // args[0] is the stats interval in ms. A value of zero or below, such as the -1
                // default passed here for unparsable text like "abort", falls back to 30000.
                dinterval = StringUtils.stringToLong(args[0], -1L);
                if (args[0].trim().toLowerCase().equals("abort")) {
                    abortMode = true;
                }
                if (dinterval <= 0) {
                    dinterval = ddinterval;
                }
            }

            if (args.length > 1) {
                // args[1] becomes the bridge's maximumItems for the recipient and property steps.
                dsampling = StringUtils.stringToLong(args[1], dsampling);
            }
        }

        System.out.println("This benchmarking program can help you estimate how long the Retain 3 migration will take.");
        System.out.println("In most cases, it will take minutes, but in large databases, it may take hours to run");
        System.out.println("RETAIN SHOULD NOT BE RUNNING DURING THIS PERIOD!\n\n");

        final long interval = dinterval;
        final long sampling = dsampling;

        MigrateDB.MigrateDBParams params = BenchmarkUtils.getRawParams();
        // The ASConfig stored while reading the parameters is injected for the migration and
        // cleared at the end of main.
        ASConfig.injectCfg(BenchmarkUtils.getASConfig());

        final String dbUser = params.getDbuser();
        final String dbPassword = params.getDbpassword();
        final String dbDriver = params.getDriverClass();
        final String dbURL = params.getDburl();

        final HibernateSFConfiguration base = new HibernateSFConfiguration(dbDriver, dbUser, dbPassword, dbURL, true, true);

        Configuration hibcfg = HibernateUtil.generateConfiguration(base);
        // The schema is checked and updated before any migration work begins.
        HibernateUtil.checkAndUpdateSchema(hibcfg);

        final IMigrationBridge bridge = new BenchMarkMigrationBridge(sampling);

        if (!abortMode) {
            final Thread stats = new BenchmarkThread(interval);

            log("Begin benchmark.....");
            stats.start();
            DatabaseMigrationManager.getInstance().start(dbUser, dbPassword, bridge);
            // Waits for the monitor thread, which normally exits only when the bean reports
            // completion.
            stats.join();

            finalResults(bridge);
        }

        log("\n\nDropping Tables ...\n\n");
        // Tables are dropped in both normal and abort mode.
        dropTables(dbUser, dbPassword, dbDriver, dbURL, hibcfg);

        log("End benchmark ....");
        HibernateUtil.destroySessionFactoryPermanently();
        ASConfig.injectCfg(null);
    }

    private static void finalResults(IMigrationBridge bridge) {
        // The cast holds because main always passes a BenchMarkMigrationBridge.
        BenchMarkMigrationBridge benchBridge = (BenchMarkMigrationBridge) bridge;

        double messageTimeSeconds = benchBridge.getTotalTimes(MigrationSteps.t_message) / 1000.0;
        double folderTimeSeconds = benchBridge.getTotalTimes(MigrationSteps.t_folder) / 1000.0;

        // calculateTime gives whole-step extrapolations in seconds, while calculateTime2 gives
        // tail-sample extrapolations in ms; both are printed as "full / sample".
        double propertiesTimeSeconds = calculateTime(benchBridge, MigrationSteps.t_message_properties);
        double recipientTimeSeconds = calculateTime(benchBridge, MigrationSteps.t_message_recipients);

        double partialPropertiesCountMS = calculateTime2(benchBridge, MigrationSteps.t_message_properties);
        double partialRecipientTimeMS = calculateTime2(benchBridge, MigrationSteps.t_message_recipients);

        log("");
        log("=============================================");
        log("Message    Table (s): " + round(messageTimeSeconds, 1));
        log("Folder     Table (s): " + round(folderTimeSeconds, 1));
        log("Properties Table (s): " + round(propertiesTimeSeconds, 1) + " / " + round(partialPropertiesCountMS / 1000.0, 1));
        log("Recipient  Table (s): " + round(recipientTimeSeconds, 1) + " / " + round(partialRecipientTimeMS / 1000.0, 1));
        log("=============================================");
        log("");

        log("We therefore estimate a complete migration will take: ");

        // Extrapolated sample times scaled by a fixed overhead factor
        double estimatedTimeMS = 1.35 * (partialPropertiesCountMS + partialRecipientTimeMS);

        // Only the two tail-sample estimates count. For example, 100000 + 200000 ms gives 1.35 ×
        // 300000 = 405000 ms, printed as 0 Days 0 Hours 6 Minutes 45 Seconds.
        long elapsed = Math.round(estimatedTimeMS);

        log("\t" + getDurationBreakdown(elapsed));
    }

    /**
     * Scales the tail sample to the full count: 1000000 total rows and a 10001-row sample taking
     * 5000 ms give 1000000 / 10001 × 5000 ≈ 499950 ms.
     */
    private static double calculateTime2(BenchMarkMigrationBridge benchBridge, MigrationSteps step) {
        long messagesInSample = benchBridge.getPartialCountMessages(step);
        final long sampleMSTaken = benchBridge.getPartialCountTime(step);
        long messages = benchBridge.getMessages(step);
        final long totalMessages = benchBridge.getCount(step);

        if (messages == 0) {
            log("MESSAGES == 0 - error occurred");
            messages = totalMessages;
        }
        // Substituting the total avoids a division by zero; the ratio then becomes 1, so the raw
        // sample time is returned.
        if (messagesInSample == 0) {
            log("PARTIALMESSAGES == 0 - error occurred");
            messagesInSample = totalMessages;
        }
        final double percentinverted = (double) totalMessages / messagesInSample;
        log("For " + step);
        log("We processed a tail sample of " + messagesInSample + " rows in " + sampleMSTaken + " ms");

        // Extrapolate the sample time to the total row count
        return percentinverted * sampleMSTaken;
    }

    /**
     * Writes each message to both the console and the file log.
     */
    private static void log(String message) {
        System.out.println(message);
        log.info(message);
    }

    public static void dropTables(String dbUser, String dbPassword, String dbDriver, String dbURL, Configuration hibcfg) {
        Session session = null;
        boolean fromException = false;
        try {
            // The drop runs inside a transaction on a session from the same Hibernate
            // configuration used for the migration.
            session = HibernateUtil.getSessionFactory(dbDriver, dbURL, dbUser, dbPassword, hibcfg, true).openSession();
            session.beginTransaction();
            final List<String> commands = getDropCommands();
            executeSQL(session, commands);
        } catch (Exception e) {
            fromException = true;
            log.error("", e);
            System.out.println(e.getMessage());
        } finally {
            // closeHibernate is told whether an exception occurred.
            new HappyHibernate(session).closeHibernate(fromException);
        }
    }

    /**
     * Example: 50000 of 1000000 rows in 12000 ms, 2000 ms of which went on the COUNT, gives (12000
     * - 2000) / 1000 = 10 s, times 20 = 200 s. The integer division drops partial seconds before
     * scaling.
     */
    public static double calculateTime(BenchMarkMigrationBridge benchBridge, MigrationSteps step) {
        long countMSTaken = benchBridge.countTimes(step);
        long msTaken = benchBridge.getTotalTimes(step);
        long messages = benchBridge.getMessages(step);
        long totalMessages = benchBridge.getCount(step);

        if (messages == 0) {
            log("MESSAGES == 0 - error occurred");
            messages = totalMessages;
        }
        double percentinverted = (double) totalMessages / messages;
        log("For " + step);
        log("We processed: " + messages + " rows in " + msTaken + " ms, of which " + countMSTaken + " was the COUNT");
        return percentinverted * ((msTaken - countMSTaken) / 1000L);
    }

    @SuppressWarnings("deprecation")
    public static void executeSQL(final Session session, final List<String> commands) {
        session.doWork(new Work() {
            @Override
            public void execute(Connection connection) throws SQLException {
                // An empty list does nothing and commits nothing.
                if (!commands.isEmpty()) {
                    Statement statement = connection.createStatement();
                    try {
                        // One statement runs every command in order; the first failure is logged
                        // and the remaining commands are skipped.
                        for (String sqlCommand : commands) {
                            log.info(sqlCommand);
                            statement.execute(sqlCommand);
                        }
                    } catch (Exception ex) {
                        log.error("Error while running index/trigger commands: ", ex);
                    } finally {
                        if (connection != null) {
                            // The commit runs whether or not a command failed, so commands that
                            // ran before the failure are committed.
                            connection.commit();
                        }
                        if (statement != null) {
                            statement.close();
                        }
                    }
                }
            }
        });
    }

    public static double round(double value, int decimalPlace) {
        // Going through Double.toString uses the shortest decimal form, so 2.675 rounds half-up to
        // 2.68 rather than following its binary expansion to 2.67.
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Commands run in list order and stop at the first failure, so the UPDATEs that null parent_id
     * and folder_id must stay ahead of the drops of t_message and t_folder.
     */
    public static List<String> getDropCommands() {
        List<String> list = new ArrayList<String>(32);
        list.add("DROP TABLE t_message_properties");
        list.add("DROP TABLE t_message_recipients");
        list.add("DROP TABLE t_message_attachments");
        list.add("DROP TABLE t_document");
        list.add("DROP TABLE legacy_ids");
        list.add("DROP TABLE t_recipient");
        list.add("DROP TABLE t_name");

        list.add("DROP TABLE t_value");
        list.add("UPDATE t_message set parent_id=null");
        list.add("UPDATE t_message set folder_id=null");

        list.add("DROP TABLE t_message");
        list.add("UPDATE t_folder set parent_id=null");

        list.add("DROP TABLE t_folder");
        list.add("DROP TABLE t_uuid_mapping");
        list.add("DROP TABLE t_message_tags");
        list.add("DROP TABLE t_tagdef");
        list.add("DROP TABLE t_dsref");
        list.add("DROP TABLE t_dscontainer");

        return list;
    }

    /**
     * Splits a duration into whole units and drops leftover milliseconds: 93784000 ms gives 1 Days
     * 2 Hours 3 Minutes 4 Seconds. Zero is accepted; only negative values throw.
     */
    public static String getDurationBreakdown(long millisp) {
        long millis = millisp;
        if (millis < 0L) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }

        long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

        StringBuilder sb = new StringBuilder(64);
        sb.append(days);
        sb.append(" Days ");
        sb.append(hours);
        sb.append(" Hours ");
        sb.append(minutes);
        sb.append(" Minutes ");
        sb.append(seconds);
        sb.append(" Seconds");

        return (sb.toString());
    }
}
