/*
 * Supports setup and housekeeping for the version 3 migration from both the console and the GUI:
 * it gathers connection and mail settings, checks the databases, pauses deletion jobs and mails a
 * progress report. Every console prompt goes through getChoice, which prints a prompt with its
 * default and keeps re-reading the keyboard until a DataValidator accepts the answer. The
 * fromKeyboard overloads, useGUI, menuChoice, statsInterval and exitWhenZero are all built on
 * getChoice. Starting parameters come either from an XStream-serialized MigrateConfig.xml in the
 * migration directory, which writeMigrationParameters writes back, or from the server's
 * ASConfig.cfg. The static disabled list is the only shared state: disableDeletionJob fills it and
 * reenableDeletionJob reads it, both under its lock, so re-enabling restores only what the last
 * disable call switched off.
 */
package com.dorroren.management.db.migrate.shell;

import com.dorroren.branding.BrandingFactory;
import com.dorroren.cfg.dao.interfaces.RetainDataSourcePostProcessor;
import com.dorroren.db.JDBCUtils;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.standard.ArchiveFile;
import com.dorroren.hibernate.HibernateSFConfiguration;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.io.StreamUtils;
import com.dorroren.management.db.migrate.core.DatabaseConfiguration;
import com.dorroren.management.db.migrate.core.IMigrationBridge;
import com.dorroren.management.db.migrate.core.MigrationParameters;
import com.dorroren.management.db.migrate.core.MigrationProgressConstants;
import com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps;
import com.dorroren.management.db.migrate.core.MigrationStatus;
import com.dorroren.migrate.InstallEnvironment;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.MailUtils;
import com.dorroren.utils.SMTPParams;
import com.dorroren.utils.StringUtils;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import org.hibernate.cfg.Configuration;

/**
 * Generic (GUI and CLI) utilities for the version 3 migration
 */
public class Migration3Utils {

    private static final MNLogger log = MigrateMNLogger.getInstance(Migration3Utils.class);
    
    /**
     * Public so the validators and callers outside this class can log a failed check; the
     * two-argument overload further down is private and also logs the exception.
     */
    public static void logError(String s) {
        log.error(s);
    }
    
    /**
     * Accepts or rejects one line of console input; getChoiceInternal keeps prompting until
     * validate returns true, so a validator that can never pass makes the prompt loop forever.
     */
    public interface DataValidator {
        boolean validate(String obj);
    }

    /**
     * Only the first letter after trimming matters, so "yes", "Nope" and "nah" are all accepted;
     * callers then read that first letter to decide.
     */
    public final static class YesOrNoInput implements DataValidator {

        @Override
        public boolean validate(String obj) {
            // allowable values start with Y or N. case insensitive.
            if (obj == null) {
                return false;
            }
            String c = obj.toLowerCase().trim();
            if (c.length() == 0) {
                return false;
            }
            if (c.substring(0, 1).equals("y")) {
                return true;
            }
            if (c.substring(0, 1).equals("n")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Bounds are inclusive; for example, new NumericInput(1, 4) accepts "1" through "4" and
     * rejects "0", "5" and "abc".
     */
    public final static class NumericInput implements DataValidator {

        private final int low;
        private final int high;

        public NumericInput(int low, int high) {
            this.low = low;
            this.high = high;
        }

        @Override
        public boolean validate(String obj) {
            boolean r = true;
            if (obj == null) {
                r = false;
            } else {
                String c = obj.toLowerCase().trim();
                if (c.length() == 0) {
                    r = false;
                } else {
                    // A result of -1 is always rejected here, so -1 can never be entered even when
                    // the low bound would allow it.
                    int d = StringUtils.stringToInt(c, -1);
                    if (d == -1) {
                        r = false;
                    }
                    if (d < this.low) {
                        r = false;
                    }
                    if (d > this.high) {
                        r = false;
                    }
                }
            }

            if (r) {
                return r;
            } else {
                // The range message is logged only on rejection, and it is logged once for every
                // bad entry while the prompt repeats.
                logError("Must be a number between " + this.low + " and " + this.high);
                return r;
            }

        }
    }

    /**
     * Accepts a class name only if EngineGlobals can load it and a no-argument instance can be
     * created, so a driver class without an accessible no-argument constructor is rejected as
     * well.
     */
    public static final class ClassExistsInput implements DataValidator {

        @Override
        public boolean validate(String obj) {
            if (obj == null) {
                return false;
            }
            if (obj.trim().length() == 0) {
                return false;
            }
            try {
                // Load a new instance of the driver.
                Class c = EngineGlobals.getClassForName(obj);
                Object o = c.newInstance();
                return true;

            } // Unable to load the driver class
            catch (Throwable e) {
                logError("Couldn't find that JDBC class, sorry");
                return false;
            }

        }
    }

    public static final class NonZeroInput implements DataValidator {

        @Override
        public boolean validate(String obj) {
            return ((obj != null) && (obj.trim().length() > 0));
        }
    }

    public static final class JDBCValidInput implements DataValidator {

        @Override
        public boolean validate(String obj) {
            boolean r = ((obj != null) && (obj.trim().length() > 0));
            if (r == false) {
                return r;
            }
            if (obj == null) {
                return false;
            }
            return obj.toLowerCase().startsWith("jdbc:");
        }
    }

    /**
     * Accepts everything, including null, so getChoice returns the default even when none was
     * supplied.
     */
    public static final class AlwaysValidInput implements DataValidator {

        @Override
        public boolean validate(String obj) {
            return true;
        }
    }

    /**
     * Canonicalises the path first, so relative paths and ".." parts resolve against the working
     * directory. It then requires an existing regular file that can be both read and written.
     */
    public final static class FileExistsInput implements DataValidator {

        @Override
        public boolean validate(String obj) {
            if (obj == null) {
                return false;
            }
            if (obj.trim().length() == 0) {
                return false;
            }
            File c = null;
            try {
                c = new File(obj.trim()).getCanonicalFile();
            } catch (java.io.IOException e) {
                return false;
            }
            boolean r = c.exists()
                    && c.isFile()
                    && c.canRead()
                    && c.canWrite();
            if (r) {
                // The success message names ASConfig.cfg because this validator backs the ASConfig
                // location prompt in getInitialParametersfromASConfig.
                log.info("ASConfig.cfg will be read for default values.");
            } else {
                logError("File doesn't exist or cannot be read/written to");
            }
            return r;

        }
    }
    
    /**
     * A new Scanner over System.in is created on each call; only one line is consumed per prompt.
     */
    private static String grabKeyboard() throws IOException {
        Scanner scan = new Scanner(System.in);
        String mySentence = scan.nextLine();
        return mySentence;
    }

    /**
     * Returns null only when reading the keyboard raises IOException. Callers in this class call
     * trim() on the result directly.
     */
    public static String getChoice(String prompt, String defaultS, DataValidator dv) {
        try {
            return getChoiceInternal(prompt, defaultS, dv);
        } catch (IOException e) {
            log.error("", e);
            return null;
        }
    }

    private static String getChoiceInternal(String prompt, String defaultS, DataValidator dv) throws IOException {
        String choice = null;

        while (true) {
            System.out.print(prompt);
            if (defaultS != null) {
                System.out.print(" [");
                System.out.print(defaultS);
                System.out.print("]: ");
            }
            String input = grabKeyboard();
            // Blank or whitespace-only input selects the default; any other input is trimmed
            // before validation. For example, with default "n", pressing Enter yields "n".
            choice = (((input == null) || (input.trim().length() == 0))) ? defaultS : input.trim();

            if (dv.validate(choice)) {
                return choice;
            } else {
                // Prints an empty log line after a rejected answer, then the loop prints the
                // prompt again.
                log.info("");
            }
        }
    }

    /**
     * Prompts for driver, URL, user and password in that order, each defaulting to the stored
     * value. A fresh DatabaseConfiguration is returned, and the argument is left unchanged.
     */
    public static DatabaseConfiguration fromKeyboard(final DatabaseConfiguration defaultp) {

        if (defaultp == null) {
            throw new IllegalStateException("DatabaseConfiguration is null");
        }
        String def = defaultp.getDriverClass();
        String dbDriver = getChoice("Driver JDBC Class", def, new ClassExistsInput()).trim();

        def = defaultp.getDburl();
        String dbURL = getChoice("JDBC URL of database", def, new JDBCValidInput()).trim();

        def = defaultp.getDbuser();
        String dbUser = getChoice("Database User Name", def, new NonZeroInput()).trim();

        def = defaultp.getDbpassword();
        String dbPassword = getChoice("Database Password", def, new NonZeroInput()).trim();
        return new DatabaseConfiguration(dbDriver, dbURL, dbUser, dbPassword);
    }

    private static void logError(String string, Exception e) {
        log.error(string, e);
    }

    /**
     * Reads the server's ASConfig.cfg and turns it into migration parameters. The message and
     * configuration databases map to the ASConfig DB and ConfDB settings, and the mail settings
     * are copied across.
     */
    private static MigrationParameters fromASConfig(String asConfigPath, String directory) throws Exception {
        // IMPORTS OUT OF COM.PELVIDEX!!!!

        File c = getFile(asConfigPath, "ASConfig.cfg");
        ASConfig cfg = getCfg(c);

        // Both databases must already have been initialised in ASConfig; otherwise an
        // IllegalStateException is thrown, which the caller catches so it can prompt for another
        // file.
        if (!cfg.isInitConfDB()) {
            throw new IllegalStateException("The configuration database was never set up!");
        }

        if (!cfg.isInitEnterpriseDB()) {
            throw new IllegalStateException("The enterprise database was never set up!");
        }

        DatabaseConfiguration messageDB = new DatabaseConfiguration(cfg.getDBDriver(),
                cfg.getDBURL(), cfg.getDBUser(), cfg.getDBPass());

        DatabaseConfiguration configurationDB = new DatabaseConfiguration(cfg.getConfDBDriver(),
                cfg.getConfDBURL(), cfg.getConfDBUser(), cfg.getConfDBPass());

        SMTPParams mailing = new SMTPParams(cfg.getMailServer(), cfg.getMailTo(), cfg.getMailFrom(),
                cfg.getMailUser(), cfg.getMailPassword());
        // The root configuration is left null, so testTriggers skips its check until a root
        // configuration is set.
        MigrationParameters p = new MigrationParameters(messageDB, configurationDB, null, mailing, directory, true, 30);
        p.setStorageType(cfg.getStorageType());
        return p;
    }

    /**
     * configPath may name the file itself or the directory that holds it. For example, an existing
     * directory "/srv/cfg" becomes "/srv/cfg/ASConfig.cfg" when filename is "ASConfig.cfg".
     */
    private static File getFile(String configPath, String filename) throws IOException {
        if (configPath == null) {
            throw new IOException("Path to config was null");
        }
        File f = new File(configPath);
        if (f.exists()
                && f.isDirectory()) {
            f = new File(f, filename);
        }
        // The file must exist, be a regular file and be writable, even though the readers in this
        // class only read it.
        if (!(f.exists()
                && f.isFile()
                && f.canWrite())) {
            throw new IOException("Either " + configPath
                    + " doesn't exist or you cannot write to it");
        }
        return f;

    }

    /**
     * Deserializes with the XStream instance from ArchiveFile and casts the result, so a file
     * holding another type fails with ClassCastException. The stream is closed in the finally
     * block even when parsing fails.
     */
    private static ASConfig getCfg(File f) throws IOException {
        InputStream is = null;
        Object o = null;
        try {
            is = new FileInputStream(f);
            com.thoughtworks.xstream.XStream x = ArchiveFile.getXStream();
            o = x.fromXML(is);
        } finally {
            StreamUtils.close(is);
        }
        return (ASConfig) o;
    }

    /**
     * Loops until an ASConfig is parsed and both databases are initialised. Only the file location
     * is prompted for; the path defaults to the usual install location for Linux or Windows.
     */
    public static MigrationParameters getInitialParametersfromASConfig(String directory) {
        // Ask for the ASConfig.
        InstallEnvironment ie = InstallEnvironment.INSTANCE;
        String def = ie.isLinux()
                ? "/opt/beginfinite/retain/RetainServer/WEB-INF/cfg/ASConfig.cfg"
                : "C:\\Program Files\\Beginfinite\\Retain\\RetainServer\\WEB-INF\\cfg\\ASConfig.cfg";

        MigrationParameters defaultp = null;
        String asConfigPath = "";


        asConfigPath = def;
        while (true) {
            // The prompt is skipped while the current path exists, so a valid default install is
            // read without asking anything.
            if (!new File(asConfigPath).exists()) {
                asConfigPath = Migration3Utils.getChoice("Location of ASConfig.cfg", def, new Migration3Utils.FileExistsInput()).trim();
            }
            // Each new prompt offers the last path tried as its default.
            def = asConfigPath;
            try {
                defaultp = Migration3Utils.fromASConfig(asConfigPath, directory);
            } catch (Exception e) {
                Migration3Utils.logError("", e);
                // force a new prompt instead of retrying the same file
                asConfigPath = "";
                continue;
            }
            if (defaultp == null) {
                throw new IllegalStateException("MigrationParameters is null");
            }
            return defaultp;
        }
    }

    /**
     *
     * @param directory the directory containing a MigrateConfig.xml file we
     * would like to initialize from
     * @return the parameters read, or null if they couldn't be read
     */
    public static MigrationParameters getInitialParametersFromXML(String directory) {
        InputStream is = null;
        Object o = null;
        File f = null;

        try {
            try {
                f = getFile(directory, "MigrateConfig.xml");
            } catch (java.io.IOException e) {
                return null;
            }
            try {
                is = new FileInputStream(f);
                com.thoughtworks.xstream.XStream x = ArchiveFile.getXStream();
                o = x.fromXML(is);
            } finally {
                StreamUtils.close(is);
            }
            return (MigrationParameters) o;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Writes to MigrateConfig.xml in the parameters' directory, the same file
     * getInitialParametersFromXML reads, so the saved settings become the next run's defaults.
     */
    public static void writeMigrationParameters(MigrationParameters mp) {
        OutputStream is = null;
        File f = null;
        f = new File(mp.getDirectory(), "MigrateConfig.xml");
        try {
            is = new FileOutputStream(f);
            com.thoughtworks.xstream.XStream x = ArchiveFile.getXStream();
            x.toXML(mp, is);
        } catch (FileNotFoundException e) {
            // A file that cannot be opened is logged at info level only, and nothing is written.
            // Other runtime failures from XStream are not caught here.
            log.info("", e);
        } finally {
            StreamUtils.close(is);
        }
    }

    /**
     * The default is shown as "y" or "n"; any accepted answer starting with y returns true.
     */
    public static boolean useGUI(boolean defaultValue) {
        String def = defaultValue ? "y" : "n";

        String c = getChoice("Use GUI instead of Console", def, new Migration3Utils.YesOrNoInput()).trim().toLowerCase();
        if (c.substring(0, 1).equals("y")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * NumericInput limits the answer to 1..maxValue, and the default is offered as text so Enter
     * selects it. For example, maxValue 4 and default 2 with Enter returns 2.
     */
    public static int menuChoice(int maxValue, int defaultValue) {
        String c = getChoice("Make a selection", defaultValue + "", new Migration3Utils.NumericInput(1, maxValue));
        return StringUtils.stringToInt(c, defaultValue);
    }

    /**
     * Prompts in the order server, from, to, user, password. The SMTPParams constructor takes
     * recipients before the sender, which matches the order used in fromASConfig.
     */
    public static SMTPParams fromKeyboard(final SMTPParams mailing) {

        String def = mailing.getMailServer();
        String mailHost = getChoice("Mail Server", def, new NonZeroInput()).trim();

        def = mailing.getFrom();
        String from = getChoice("From address", def, new NonZeroInput()).trim();

        def = mailing.getRecipients();
        String to = getChoice("To address", def, new NonZeroInput()).trim();

        def = mailing.getSmtpUser();
        String User = getChoice("User Name", def, new NonZeroInput()).trim();

        def = mailing.getSmtpPassword();
        String Password = getChoice("Password", def, new NonZeroInput()).trim();
        return new SMTPParams(mailHost, to, from, User, Password);
    }

    /**
     * Collects only the root user and password; driver and URL stay null because testTriggers
     * pairs these credentials with the message database's URL and driver.
     */
    public static DatabaseConfiguration fromKeyboard(String user, String password) {
        String def = null;
        System.out.println("You are running MySQL. MySQL requires the ROOT MYSQL PASSWORD");
        System.out.println("to create Triggers. This value will not be stored post migration");
        System.out.println("");
        def = user;
        String dbUser = getChoice("Root Database User Name", def, new NonZeroInput()).trim();

        def = password;
        String dbPassword = getChoice("Root Database Password", def, new NonZeroInput()).trim();
        return new DatabaseConfiguration(null, null, dbUser, dbPassword);
    }

    /**
     * Converts the parameters to an ASConfig and injects it through ASConfig.injectCfg, so code
     * that reads the injected configuration sees the message store settings.
     */
    public static void wireUpMessageStore(MigrationParameters mp) {
        ASConfig cfg = mp.toASConfig();
        ASConfig.injectCfg(cfg);
    }

    /**
     * Hands the configuration database properties to RetainDataSourcePostProcessor through its
     * static setters and sets its always-use-instance flag.
     */
    public static void wireUpConfiguration(DatabaseConfiguration configurationDB) {
        Properties c = configurationDB.getDBProperties();
        RetainDataSourcePostProcessor.setProperties(c);
        RetainDataSourcePostProcessor.setAlwaysUseInstance(true);

    }

    /**
     * Checks the message database first, then the configuration database, and stops at the first
     * failure. Each connection is opened only to test it and is closed in its finally block.
     */
    public static boolean testConnectivity(MigrationParameters mp) {
        Connection con = null;
        try {
            con = JDBCUtils.getMessageCon(mp.getMessageDB().getDburl(),
                    mp.getMessageDB().getDriverClass(),
                    mp.getMessageDB().getDbuser(),
                    mp.getMessageDB().getDbpassword());
            // For the PostgreSQL driver, the message database must also report its procedural
            // language as installed, or the test fails.
            if (mp.getMessageDB().getDriverClass().equals("org.postgresql.Driver")) {
                boolean installed = JDBCUtils.checkPostgresForLanguageInstall(con);
                if (!installed) {
                    Migration3Utils.logError("Postgres Procedural Language Not installed");
                    return false;
                }
            }
        } catch (Exception e) {
            Migration3Utils.logError("Setting up Message DB Connection.... Are your parameters correct", e);
            return false;
        } finally {
            JDBCUtils.close(con);
        }

        try {
            con = JDBCUtils.getMessageCon(mp.getConfigurationDB().getDburl(),
                    mp.getConfigurationDB().getDriverClass(),
                    mp.getConfigurationDB().getDbuser(),
                    mp.getConfigurationDB().getDbpassword());
        } catch (Exception e) {
            Migration3Utils.logError("Setting up Configuration DB Connection.... Are your parameters correct", e);
            return false;
        } finally {
            JDBCUtils.close(con);
        }

        return true;

    }

    /**
     * Returns true without testing when no root configuration is set. Otherwise both the CREATE
     * and the DROP of a throwaway trigger on Node must succeed under the root credentials.
     */
    public static boolean testTriggers(MigrationParameters mp) {
        if (mp.getRootConfiguration() == null) {
            return true;
        }
        Connection con = null;
        try {
            con = JDBCUtils.getMessageCon(mp.getMessageDB().getDburl(),
                    mp.getMessageDB().getDriverClass(),
                    mp.getRootConfiguration().getDbuser(),
                    mp.getRootConfiguration().getDbpassword());
            String sql = "CREATE TRIGGER test_trigger_add BEFORE INSERT on Node "
                    + "FOR EACH ROW BEGIN END";
            if (JDBCUtils.executeUpdate(con, sql, 0) == false) {
                Migration3Utils.logError("Insufficient rights to create triggers - are you using root user?");
                return false;
            }
            sql = "DROP TRIGGER test_trigger_add";
            // If the drop fails after the create succeeded, test_trigger_add stays in the
            // database.
            if (JDBCUtils.executeUpdate(con, sql, 0) == true) {
                return true;
            }
            Migration3Utils.logError("Insufficient rights to drop triggers - are you using root user?");
            return false;

        } catch (Exception e) {
            Migration3Utils.logError("Setting up Message DB Connection.... Are your parameters correct, and do you have rights?", e);
            return false;
        } finally {
            JDBCUtils.close(con);
        }
    }

    /**
     * Builds a Hibernate configuration from the given connection settings and lets HibernateUtil
     * check and update the schema. Any exception is logged and reported as false.
     */
    public static boolean upgradeSchema(DatabaseConfiguration p) {
        try {

            String dbUser = p.getDbuser();
            String dbPassword = p.getDbpassword();
            String dbDriver = p.getDriverClass();
            String dbURL = p.getDburl();
            HibernateSFConfiguration base = new HibernateSFConfiguration(dbDriver, dbUser, dbPassword, dbURL, true,
                    true);
            Configuration hibcfg = HibernateUtil.generateConfiguration(base);

            log.info("Schema upgrade commencing. Error message in logs about legacy_ids table is normal...");
            HibernateUtil.checkAndUpdateSchema(hibcfg);
            return true;
        } catch (Exception e) {
            Migration3Utils.logError("Upgrading the schema failed...", e);
            return false;
        }
    }
    /**
     * Holds the joboption_id values this class switched from enabled to disabled. Both the disable
     * and re-enable methods synchronize on this list so they do not interleave.
     */
    private static final List<Long> disabled = new ArrayList<Long>();

    /**
     * Returns -1 if reading or updating fails; otherwise it returns 1 or 0 from the enabled flag
     * left by the query loop.
     */
    public static int disableDeletionJob(MigrationParameters mp) {
        Connection con = null;
        ResultSet rs = null;
        boolean enabled = false;
        synchronized (disabled) {
            try {
                con = JDBCUtils.getMessageCon(mp.getConfigurationDB().getDburl(),
                        mp.getConfigurationDB().getDriverClass(),
                        mp.getConfigurationDB().getDbuser(),
                        mp.getConfigurationDB().getDbpassword());
                // Selects the 'enabled' option of every job with f_jobtype 1, joined on job_id;
                // each row gives the option's id and its current value.
                String query = "SELECT t_joboptions.joboption_id,t_joboptions.f_propertyvalue "
                        + "FROM t_jobs,t_joboptions "
                        + "WHERE t_jobs.f_jobtype=1 AND t_joboptions.f_propertyname='enabled' AND (t_jobs.job_id =t_joboptions.job_id)";
                List<Long> pkids = new ArrayList<Long>();
                rs = JDBCUtils.executeQuery(con, query, 1);
                while (rs.next()) {
                    // Only the exact string "true" counts as enabled; any other value, including
                    // null, leaves the option alone.
                    enabled = "true".equals(rs.getString(2));
                    if (enabled) {
                        pkids.add(rs.getLong(1));
                        log.info("Adding " + rs.getLong(1) + " to the list of deletion jobs to disable");
                    }
                }
                // The list is replaced before the updates run, so if an update fails partway, a
                // later re-enable still sets every collected id back to true.
                disabled.clear();
                disabled.addAll(pkids);

                for (Long pkid : pkids) {
                    String update = "UPDATE t_joboptions SET f_propertyvalue='false' WHERE joboption_id=" + pkid;
                    JDBCUtils.executeUpdate(con, update, 1);
                }
            } catch (Exception e) {
                Migration3Utils.logError("Reading Enabled Deletion Status.... ", e);
                return -1;
            } finally {
                JDBCUtils.close(rs);
                JDBCUtils.close(con);
            }
            return enabled ? 1 : 0;
        }
    }

    /**
     * Does nothing when the list is empty, for example when disableDeletionJob found no enabled
     * jobs or was never called. Failures are logged and not rethrown.
     */
    public static void reenableDeletionJob(MigrationParameters mp) {
        Connection con = null;
        ResultSet rs = null;
        synchronized (disabled) {
            if (disabled.size() == 0) {
                return;
            }
            log.info("Reenable deletion jobs");
            try {
                con = JDBCUtils.getMessageCon(mp.getConfigurationDB().getDburl(),
                        mp.getConfigurationDB().getDriverClass(),
                        mp.getConfigurationDB().getDbuser(),
                        mp.getConfigurationDB().getDbpassword());

                for (Long pkid : disabled) {
                    String update = "UPDATE t_joboptions SET f_propertyvalue='true' WHERE joboption_id=" + pkid;
                    JDBCUtils.executeUpdate(con, update, 1);
                }
            } catch (Exception e) {
                Migration3Utils.logError("Reenabling Deletion Jobs", e);
                return;
            } finally {
                JDBCUtils.close(rs);
                JDBCUtils.close(con);
            }


            return;
        }
    }

    /**
     * Fills the HTML template with the overall count, pass number and the bridge's progress and
     * errors, then sends it through the overload below.
     */
    public static void mailAdmin(MigrationParameters mp, long migrationCount, int pass, MNLogger logger) {
        mailAdmin(mp, processTemplate(mp, migrationCount, pass), pass, logger);
    }

    public static void mailAdmin(MigrationParameters mp, String messageText, int pass, MNLogger logger) {
        SMTPParams params = mp.getMailing();
        // Missing mail settings are logged through the supplied logger and the mail is skipped
        // rather than treated as an error.
        if ((params == null)
                || StringUtils.isEmpty(params.getRecipients())
                || StringUtils.isEmpty(params.getMailServer())) {
            logger.info("Incomplete information " + params + " . Not sending mail");
            return;
        }

        Exception e = null;

        try {
            // MailUtils.sendMail reports failure either by returning an exception or by throwing
            // one; both cases end in the same error log.
            e = MailUtils.sendMail(params,
                    BrandingFactory.getInstance().getProductName()
                    + " has completed migration pass " + pass + "!",
                    messageText,
                    null,
                    true,
                    false);
        } catch (Exception e1) {
            e = e1;
        }
        if (e != null) {
            logger.error("Couldn't send MAIL TO ADMIN:", e);
        }
    }

    /**
     * The interval is limited to 5..600 seconds. If the accepted text still cannot be parsed as a
     * long, 15 is returned.
     */
    public static long statsInterval(long defaultValue) {
        String def = defaultValue + "";

        String c = getChoice("Refresh Stats Interval (seconds): ", def,
                new Migration3Utils.NumericInput(5, 600)).trim().toLowerCase();
        return StringUtils.stringToLong(c, 15);
    }

    /**
     * Checks run in this order and the first failure is logged at warn level. A password is
     * required only when a user is set, so a user "x" with an empty password fails, while no user
     * and no password passes.
     */
    public static boolean checkMailParameters(final SMTPParams mailing) {
        if (StringUtils.isEmpty(mailing.getMailServer())) {
            log.warn("No mail server assigned...ABORTING");
            return false;
        }
        if (StringUtils.isEmpty(mailing.getRecipients())) {
            log.warn("No recipients assigned...ABORTING");
            return false;
        }
        if (StringUtils.isEmpty(mailing.getSmtpPassword()) && !StringUtils.isEmpty(mailing.getSmtpUser())) {
            log.warn("Password not assigned to mail user...ABORTING");
            return false;
        }

        if (StringUtils.isEmpty(mailing.getFrom())) {
            log.warn("Must assign mail from address...ABORTING");
            return false;
        }
        return true;
    }

    /**
     * Needs a non-null bridge on the parameters. If the template cannot be found or read, the
     * fallback sentence has no placeholders, so the mail body is just that sentence.
     */
    private static String processTemplate(MigrationParameters params, long migrationCount, int pass) {
        IMigrationBridge bridge = params.getBridge();

        StringBuilder sb = null;
        long errorCount = bridge.getTotalErrors();
        List<Exception> errors = bridge.getAllErrors();
        String resource = "/messages/migration.tpl";
        InputStream is = Migration3Utils.class.getResourceAsStream(resource);
        if (is != null) {
            try {
                sb = readTextFile(is);
            } catch (IOException e) {
                ErrorHandle.reportError("ReadTextFile", e);
                sb = new StringBuilder("Error while processing template - see logs");
            } finally {
                StreamUtils.close(is);
            }
        } else {

            sb = new StringBuilder("Error while processing template - couldn't locate template");
        }

        String finalstring = sb.toString();

        StringBuilder sb2 = new StringBuilder();
        sb2.append("<tr><td>Step</td><td>Migrated (this pass)</td><td>Migrated (all passes)</td></tr>");
        MigrationSteps[] msteps = MigrationSteps.values();
        // Adds one row per MigrationSteps value except drop, index and completed. The label is
        // looked up by ordinal in stepArray, so that array must stay in the same order as the
        // enum.
        for (MigrationSteps migrationStep : msteps) {

            if (!migrationStep.equals(MigrationSteps.drop)
                    && !migrationStep.equals(MigrationSteps.index)
                    && !migrationStep.equals(MigrationSteps.completed)) {
                MigrationStatus status = bridge.getStatus(migrationStep);

                String s = MigrationProgressConstants.stepArray[migrationStep.ordinal()];


                sb2.append("<tr><td>" + s + "</td><td>" + status.getCurrentItem() + "</td><td>" + status.getGrandTotal() + "</td></tr>");
            }
        }
        StringBuilder sb3 = new StringBuilder();
        if (errors.isEmpty()) {
            sb3.append("<tr><td>NO ERRORS</td></td></tr>");
        } else {
            sb3.append("<tr><td>Error</td></tr>");
            for (Exception error : errors) {
                sb3.append("<tr><td>" + ErrorHandle.exceptionToString(error) + "</td></tr>");
            }
        }

        // Each placeholder is replaced everywhere it occurs; any placeholder missing from the
        // template is simply not filled in.
        finalstring = finalstring.replace("%%PRODUCT%%", BrandingFactory.getInstance().getVendorAndProductName() + " 3");
        finalstring = finalstring.replace("%%OVERALLMIGRATE%%", migrationCount + "");
        finalstring = finalstring.replace("%%PASS%%", pass + "");
        finalstring = finalstring.replace("%%ERRORCOUNT%%", errorCount + "");
        finalstring = finalstring.replace("%%ERRORTABLE%%", sb3.toString() + "");
        finalstring = finalstring.replace("%%PROGRESSTABLE%%", sb2.toString());

        return finalstring;
    }

    /**
     * Decodes as UTF-8 and rejoins the lines with the platform line separator, so the result
     * always ends with a separator after the last line.
     */
    private static StringBuilder readTextFile(InputStream is) throws IOException {
        StringBuilder contents = new StringBuilder();
        BufferedReader input = null;
        try {
            input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            while ((line = input.readLine()) != null) {
                contents.append(line);
                contents.append(System.getProperty("line.separator"));
            }
        } finally {
            StreamUtils.close(is);
            StreamUtils.close(input);
        }
        return contents;
    }

    /**
     * Works the same way as useGUI: the first letter of the accepted answer decides, and the
     * default is shown as "y" or "n".
     */
    public static boolean exitWhenZero(boolean defaultV) {
        String def = defaultV ? "y" : "n";

        String c = getChoice("Exit automatically when migrated item count hits zero", def, new Migration3Utils.YesOrNoInput()).trim().toLowerCase();
        if (c.substring(0, 1).equals("y")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports whether the DBMigrateVer row in t_dbinfo holds "3". If several rows match, the last
     * one read decides; no row or any error gives false.
     */
    public static boolean hasRunBefore(MigrationParameters mp) {
        Connection con = null;
        ResultSet rs = null;
        boolean enabled = false;
        try {
            con = JDBCUtils.getMessageCon(mp.getMessageDB().getDburl(),
                    mp.getMessageDB().getDriverClass(),
                    mp.getMessageDB().getDbuser(),
                    mp.getMessageDB().getDbpassword());
            String query = "SELECT value from t_dbinfo WHERE name='DBMigrateVer'";

            rs = JDBCUtils.executeQuery(con, query, 1);
            while (rs.next()) {
                enabled = "3".equals(rs.getString(1));
            }
        } catch (Exception e) {
            Migration3Utils.logError("Reading Migrated Status.... ", e);
            return false;
        } finally {
            JDBCUtils.close(rs);
            JDBCUtils.close(con);
        }

        return enabled;
    }

    /**
     * Runs dbTest on the message database and then on the configuration database. The second check
     * is skipped when the first returns false.
     */
    public static boolean testDBVersion(MigrationParameters mp) {
        boolean version = true;
        try {
            version = dbTest(mp.getMessageDB().getDburl(),
                    mp.getMessageDB().getDriverClass(),
                    mp.getMessageDB().getDbuser(),
                    mp.getMessageDB().getDbpassword());
        } catch (Exception e) {
            Migration3Utils.logError("Reading Version Status.... ", e);
            return false;
        }
        if (version == false) {
            return false;
        }
        try {
            version = dbTest(mp.getConfigurationDB().getDburl(),
                    mp.getConfigurationDB().getDriverClass(),
                    mp.getConfigurationDB().getDbuser(),
                    mp.getConfigurationDB().getDbpassword());
            return version;
        } catch (Exception e) {
            Migration3Utils.logError("Reading Version Status.... ", e);
            return false;
        }



    }

    /**
     * A version of 0 fails silently, and a positive version below 3 fails with a log entry. A
     * version of 3 or higher passes, and so does any negative value such as -1, which falls
     * through to the final true.
     */
    private static boolean dbTest(String dbURL, String driverClass, String dbUser, String dbPassword) {
        try {
            int version = JDBCUtils.getMySQLVersion(dbURL,
                    driverClass,
                    dbUser,
                    dbPassword);
            if (version == 0) {
                return false;
            }
            if (version > -1) {
                if (version < 3) {
                    Migration3Utils.logError("Obsolete MySQL version detected (" + version + ")");
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            Migration3Utils.logError("Reading Version Status.... ", e);
            return false;
        }
        return true;
    }

}
