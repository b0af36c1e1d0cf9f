/*
 * Console helpers that collect database connection settings for Benchmark. getRawParams asks for
 * the ASConfig.cfg path and loads it through MigrateDB for default values, keeping the loaded
 * ASConfig in a synchronized static field for getASConfig. It then prompts for driver, user,
 * password and URL, offering the file's values as defaults. getChoiceInternal repeats each prompt
 * until the DataValidator subclass for that field accepts the input, and an empty line takes the
 * default.
 */
package com.dorroren.management.db.migrate;

import com.dorroren.engine.EngineGlobals;
import com.dorroren.migrate.InstallEnvironment;
import com.dorroren.migrate.MigrateDB;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class BenchmarkUtils {

    private final static MNLogger log = MNLoggerImpl.getMNLogger(BenchmarkUtils.class);

    /**
     * The base validator rejects everything; each usable validator overrides validate.
     */
    private static class DataValidator {

        public boolean validate(String e) {
            return false;
        }
    }

    public static void logError(String message) {
        log.error(message);
        System.out.println(message);
    }

    public static final class ClassExistsInput extends DataValidator {
        @Override
        public boolean validate(String input) {
            if (input == null) {
                return false;
            }
            if (input.trim().length() == 0) {
                return false;
            }
            try {

                // The driver class must both load and instantiate; any exception, such as a
                // missing class or constructor, rejects the input.
                EngineGlobals.getClassForName(input).newInstance();
                return true;
            } catch (Exception e) {
                logError("Couldn't find that JDBC class, sorry");
            }
            return false;
        }
    }

    public static final class NonZeroInput extends DataValidator {
        @Override
        public boolean validate(String input) {
            return input != null && input.trim().length() > 0;
        }
    }

    public static final class JDBCValidInput extends DataValidator {
        @Override
        public boolean validate(String input) {
            final boolean nonEmpty = input != null && input.trim().length() > 0;
            if (!nonEmpty) {
                return false;
            }
            if (input == null) {
                return false;
            }
            // Case-insensitive prefix check, so "JDBC:..." is also accepted.
            return input.toLowerCase().startsWith("jdbc:");

        }
    }

    public static final class FileExistsInput extends DataValidator {
        @Override
        public boolean validate(String input) {
            if (input == null) {
                return false;
            }
            if (input.trim().length() == 0) {
                return false;
            }
            File canonical = null;
            try {
                canonical = new File(input.trim()).getCanonicalFile();
            } catch (IOException e) {
                return false;
            }
            // The file must exist, be a regular file, and be both readable and writable.
            final boolean valid = canonical.exists() && canonical.isFile() && canonical.canRead() && canonical.canWrite();

            if (valid) {
                log.info("ASConfig.cfg will be read for default values.");
            } else {
                logError("File doesn't exist or cannot be read/written to");
            }

            return valid;
        }
    }

    public static String grabKeyboard() throws IOException {
        // A new Scanner reads System.in on every call; nextLine throws NoSuchElementException when
        // input has ended.
        Scanner scan = new Scanner(System.in);
        String mySentence = scan.nextLine();
        return mySentence;
    }

    public static String getChoice(String prompt, String defaultS, DataValidator validator) {
        try {
            return getChoiceInternal(prompt, defaultS, validator);
        } catch (IOException e) {
            log.error("", e);
            return null;
        }
    }

    public static String getChoiceInternal(String prompt, String defaultS, DataValidator validator) throws IOException {
        String choice = null;
        while (true) {
            System.out.print(prompt);
            System.out.print(" [");
            System.out.print(defaultS);
            System.out.print("]: ");
            String input = grabKeyboard();
            // A blank line takes the default. A null default reaches the validator as null, which
            // every shown validator rejects, so the prompt repeats.
            choice = (input == null || input.trim().length() == 0) ? defaultS : input.trim();
            if (validator.validate(choice)) {
                return choice;
            }
            log.info("");
        }
    }

    public static MigrateDB.MigrateDBParams getRawParams() {
        final InstallEnvironment env = InstallEnvironment.INSTANCE;
        String def = env.isLinux() ? "/opt/beginfinite/retain/RetainServer/WEB-INF/cfg/ASConfig.cfg" : "C:\\Program Files\\Beginfinite\\Retain\\RetainServer\\WEB-INF\\cfg\\ASConfig.cfg";

        MigrateDB.MigrateDBParams defaultp = null;
        String asConfigPath = "";
        while (true) {
            asConfigPath = getChoice("Location of ASConfig.cfg", def, new FileExistsInput()).trim();
            // If loading fails, the retried prompt offers the path just entered as its default.
            def = asConfigPath;
            try {
                defaultp = getDefaultParams(asConfigPath);
            } catch (Exception ex) {
                // Any load failure, including an uninitialised database, prints the error and asks
                // for the path again.
                logError("", ex);
                continue;
            }
            if(defaultp == null) {
                throw new IllegalStateException("defaultp is null");
            }
            // Each later prompt defaults to the value read from the chosen ASConfig.cfg.
            def = defaultp.getDriverClass();

            String dbDriver = getChoice("Driver JDBC Class", def, new ClassExistsInput()).trim();
            def = defaultp.getDbuser();

            String dbUser = getChoice("Database User Name", def, new NonZeroInput()).trim();
            def = defaultp.getDbpassword();

            String dbPassword = getChoice("Database Password", def, new NonZeroInput()).trim();
            def = defaultp.getDburl();

            String dbURL = getChoice("JDBC URL of database", def, new JDBCValidInput()).trim();

            return new MigrateDB.MigrateDBParams(dbDriver, dbURL, dbUser, dbPassword, null, null, asConfigPath);
        }
    }

    private static void logError(String message, Exception e) {
        log.error(message, e);
        System.out.println(message + " " + e);
    }
    
    /**
     * Written by getDefaultParams and read by Benchmark.main for injection.
     */
    private static ASConfig acfg = null;
    
    public static synchronized ASConfig getASConfig() {
        return acfg;
    }
    
    public static synchronized void setASConfig(ASConfig cfg) {
        acfg = cfg;
    }

    private static MigrateDB.MigrateDBParams getDefaultParams(String asConfigPath) throws Exception {
        //Load defaults from the ASConfig.cfg at the given path
        final File file = MigrateDB.getFile(asConfigPath);
        final ASConfig cfg = MigrateDB.getCfg(file);

        // Both the configuration and enterprise databases must have been initialised, or the path
        // prompt is repeated.
        if (!cfg.isInitConfDB()) {
            throw new IllegalStateException("The configuration database was never set up!");
        }

        if (!cfg.isInitEnterpriseDB()) {
            throw new IllegalStateException("The enterprise database was never set up!");
        }
        
        setASConfig(cfg);

        return new MigrateDB.MigrateDBParams(cfg.getDBDriver(), cfg.getDBURL(), cfg.getDBUser(), cfg.getDBPass(), null, null, asConfigPath);
    }
}
