/*
 * Runs an interactive console wizard that gathers the settings for migrating the Derby
 * configuration database, then starts the migration. main shows a notice, waits for Enter and
 * calls getInstallParams, which prints an introduction and loops in getInstallParams2 until the
 * user confirms the values gathered by getRawParams. getRawParams reads an ASConfig.cfg path,
 * loads defaults from it through getDefaultParams, and prompts for each setting with that default,
 * checking each answer with one of the nested DataValidator subclasses. getDefaultParams also
 * stores the loaded config in the static acfg, which main injects into ASConfig around
 * MigrateDB.migrate and updatecfg and clears afterwards.
 */
package com.dorroren.migrate;

import com.dorroren.engine.EngineGlobals;
import com.dorroren.utils.StringUtils;
import com.pelvidex.cfg.ASConfig;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/**
 * Class to hold static utility functions
 */
public class MigrateUtils {

    private MigrateUtils() {

    }

    public final static class ClassExistsInput extends DataValidator {

        public boolean validate(String obj) {
            if (obj == null)
                return false;
            if (obj.trim().length() == 0)
                return false;
            try {
                // Loads the class by name and builds an instance with its no-argument constructor;
                // a missing class or a failing constructor, including linkage errors, rejects the
                // input.
                EngineGlobals.getClassForName(obj).newInstance();
                return true;
            } catch (Exception | LinkageError e) {
                log.log("Couldn't find that JDBC class, sorry");
            }

            return false;
        }

        public ClassExistsInput() {

        }

    }

    private final static class DerbyPathValidator extends DataValidator {

        public boolean validate(String obj) {
            if (obj == null)
                return false;
            if (obj.trim().length() == 0)
                return false;
            File c = null;
            try {
                // The path is trimmed and made canonical first; an IOException here rejects it
                // without printing a message.
                c = new File(obj.trim()).getCanonicalFile();
            } catch (IOException e) {
                return false;
            }
            boolean r = (c.exists() && c.isDirectory());
            if (r) {
                // The path is accepted only when the directory holds a RetainDB subdirectory.
                File d = new File(c, "RetainDB");
                r = (d.exists() && d.isDirectory());
            }

            if (!r) {
                log.log("Doesn't appear to be the correct path. RetainDB should be just below this path");
            }
            return r;
        }

        private DerbyPathValidator() {

        }

    }

    public final static class FileExistsInput extends DataValidator {

        public boolean validate(String obj) {
            if (obj == null)
                return false;
            if (obj.trim().length() == 0)
                return false;
            File c = null;
            try {
                c = new File(obj.trim()).getCanonicalFile();
            } catch (IOException e) {
                return false;
            }
            // Accepts only an existing regular file that the process can both read and write.
            boolean r = (c.exists() && c.isFile() && c.canRead() && c.canWrite());
            if (r) {
                log
                        .log("ASConfig.cfg will be read for default c:values, and later updated if the migration is successful.");
            } else {
                log.log("File doesn't exist or cannot be read/written to");
            }
            return r;
        }

        public FileExistsInput() {

        }

    }

    public final static class YesOrNoInput extends DataValidator {

        public boolean validate(String obj) {
            if (obj == null)
                return false;
            String c = obj.toLowerCase().trim();
            if (c.length() == 0)
                return false;

            // Only the first character after trimming and lowercasing counts, so Yes, y and nope
            // are accepted while maybe is rejected.
            if (c.substring(0,1).equals("y")) {
                return true;
            }
            if (c.substring(0,1).equals("n")) {
                return true;
            }

            return false;
        }

        public YesOrNoInput() {

        }

    }

    public final static class NonZeroInput extends DataValidator {

        public boolean validate(String obj) {
            return (obj != null && obj.trim().length() > 0);
        }

        public NonZeroInput() {

        }

    }

    public final static class JDBCValidInput extends DataValidator {

        public boolean validate(String obj) {
            boolean r = (obj != null && obj.trim().length() > 0);
            if (!r) {
                return false;
            }
            if (obj == null)
                return false;
            return obj.toLowerCase().startsWith("jdbc:");
        }

        public JDBCValidInput() {

        }

    }

    /**
     * Base validator that rejects every input; each subclass overrides validate.
     */
    private static class DataValidator {
        public boolean validate(String obj) {
            return false;
        };

    }

    /**
     * Shared console logger; main casts it to SimpleLoggerImpl to print where the log file is
     * stored.
     */
    public final static SimpleLogger log = new SimpleLoggerImpl();

    public static String grabKeyboard() throws IOException {
        // A new Scanner wraps standard input on each call; if input has ended, nextLine throws
        // NoSuchElementException rather than IOException.
        Scanner scan = new Scanner(System.in);
        String mySentence = scan.nextLine();
        return mySentence;
    }

    public static String getChoice(String prompt, String defaultval,
            DataValidator dv) {
        try {
            return getChoiceInternal(prompt, defaultval, dv);
        } catch (IOException e) {
            // An IOException is logged and turned into a null result.
            log.logError("", e);
            return null;
        }
    }

    public static String getChoiceInternal(String prompt, String defaultval,
            DataValidator dv) throws IOException {
        String choice = null;
        while (true) {
            System.out.print(prompt);
            System.out.print(" [");
            System.out.print(defaultval);
            System.out.print("]: ");

            String input = grabKeyboard();
            // Blank or null input takes the default, and the default is validated like typed
            // input, so an invalid default keeps the prompt repeating. For example, pressing Enter
            // at a yes-or-no prompt whose default is yes returns yes.
            if (input == null || input.trim().length() == 0) {
                choice = defaultval;
            } else {
                choice = input.trim();
            }
            if (dv.validate(choice))
                return choice;
            log.log("");
        }
    }

    static MigrateDB.MigrateDBParams getInstallParams(String[] args) {
        log.log("");
        log.log("This application is used to migrate the old Derby Configuration");
        log.log("databases used before Retain 2.0 to the database server you specify");
        log.log("THIS IS A MANDATORY STEP BEFORE RUNNING RETAIN 2.0!");
        log.log("");
        log.log("The Derby database will be loaded and upgraded to the Retain 1.80 schema");
        log.log("but otherwise will be remain untouched.");       
        log.log("");
        log.log("You will be expected to provide the file location of your ASConfig.cfg");
        log.log("file, which needs to be read and written to during the migration process");
        log.log("You will then be asked to confirm the database parameters");
        log.log("By default, this program assumes you want to use the same database server,");
        log.log("user, and password as your Message Store database. ");
        log.log("");
        log.log("BEFORE PROCEEDING MAKE SURE YOU HAVE CREATED THIS DATABASE AND GRANTED RIGHTS TO");
        log.log("THE APPROPRIATE USER!");

        return getInstallParams2();
    }

    public static MigrateDB.MigrateDBParams getInstallParams2() {
        MigrateDB.MigrateDBParams ip = null;
        do {
            log.log("");
            // Each pass starts again from the platform's default config path, so rejecting the
            // summary means entering every value again.
            ip = getRawParams();
            log.log("");
            log.log("ASConfig.cfg path [include filename]: "
                    + ip.getConfigPath());
            log.log("DB Class: " + ip.getDriverClass());
            log.log("DB User: " + ip.getDbuser());
            // the log is also written to a file, so the password is not shown
            log.log("DB Password: ********");
            log.log("DB URL: " + ip.getDburl());
            log.log("Derby path: " + ip.getDerbyPath());
            log.log("ServerID: " + ip.getServerid());
            log.log("");
            String yes = getChoice("Confirm your selections (yes or no) ", "yes",
                    new YesOrNoInput()).toLowerCase().trim();
            // YesOrNoInput has already checked the answer, so its first letter is y or n, and only
            // y ends the loop.
            if (yes.substring(0,1).equals("y")) {
                break;
            }
        } while (true);
        return ip;
    }


    private static MigrateDB.MigrateDBParams getRawParams() {
        InstallEnvironment ie = InstallEnvironment.INSTANCE;

        // The platform reported by InstallEnvironment decides which default install location is
        // offered.
        String def = ie.isLinux() ? "/opt/beginfinite/retain/RetainServer/WEB-INF/cfg/ASConfig.cfg"
                : "C:\\Program Files\\Beginfinite\\Retain\\RetainServer\\WEB-INF\\cfg\\ASConfig.cfg";



        MigrateDB.MigrateDBParams defaultp = null;

        String asConfigPath = "";
        do {
            asConfigPath = getChoice("Location of ASConfig.cfg", def, new FileExistsInput()).trim();
            // After a failed load, the path just typed becomes the default offered at the next
            // prompt.
            def = asConfigPath;

            try {
                defaultp = getDefaultParams(asConfigPath);
            } catch (Exception e) {
                log.logError("", e);
                // Any exception while loading or validating the config is logged, and the path is
                // asked for again.
                continue;
            }
            break;
        } while (true);
        if (defaultp==null)
        {
            throw new IllegalStateException("defaultp is null");
        }
        def = defaultp.getDriverClass();

        String dbDriver = getChoice("Driver JDBC Class", def,
                new ClassExistsInput()).trim();
        def = defaultp.getDbuser();

        String dbUser = getChoice("Database User Name", def,
                new NonZeroInput()).trim();
        def = defaultp.getDbpassword();
        String dbPassword = getChoice("Database Password", def,
                new NonZeroInput()).trim();
        def = defaultp.getServerid();
        String serverID;
        serverID = def;
        // The server ID is taken from the config without asking; the user is prompted only when
        // the config has none.
        if (StringUtils.isEmpty(def))
        {
        serverID = getChoice("Server ID (do not change!) ",
                        def, new NonZeroInput()).trim();
        }
        def = defaultp.getDerbyPath();
        String derbyPath = getChoice(
                "Location of embedded database (ebdb folder)", def,
                new DerbyPathValidator()).trim();
        def = defaultp.getDburl();
        String dbURL = getChoice(
                "JDBC URL of CONFIGURATION [not message] database", def,
                new JDBCValidInput()).trim();

        MigrateDB.MigrateDBParams ip = new MigrateDB.MigrateDBParams(dbDriver, dbURL, dbUser,
                dbPassword, serverID, derbyPath, asConfigPath);
        return ip;
    }

    /**
     * Set by each successful getDefaultParams call and read by main, so main must gather the
     * parameters before it injects this value.
     */
    private static ASConfig acfg = null;

    private static MigrateDB.MigrateDBParams getDefaultParams(String asConfigPath) throws Exception {

        File c = MigrateDB.getFile(asConfigPath);

        ASConfig cfg = MigrateDB.getCfg(c);
        // validate:
        if (!cfg.isInitEmbeddedDB()) {
            throw new IllegalStateException(
                    "The Derby database was never set up!");
        }
        if (!cfg.isInitEnterpriseDB()) {
            throw new IllegalStateException(
                    "The enterprise database was never set up!");
        }
        if (cfg.isInitConfDB()) {
            throw new IllegalStateException(
                    "The migration appears to have occurred already! To override, edit ASConfig.cfg, setting InitConfDB to false");
        }
        // Stored only after all checks pass, so acfg holds the last config that passed validation.
        acfg = cfg;
        String ebdb = cfg.getEBDBPath();
        // The password default comes from the configuration database password held in the config.
        MigrateDB.MigrateDBParams p = new MigrateDB.MigrateDBParams(cfg.getDBDriver(), cfg
                .getDBURL(), cfg.getDBUser(), cfg.getConfDBPass(), cfg
                .getServerID(), ebdb, asConfigPath);

        return p;
    }

    public static void main(String[] args) throws IOException {
        log.log("A copy of the log is stored at: " + ((SimpleLoggerImpl)log).getLocation());
        log.log("");
        log.log("PLEASE NOTE: WE WILL CREATE THE INDEXERS FROM SCRATCH");
        log.log("SO IF YOU HAVE ADDED ANY MIME EXTENSIONS OR CHANGED");
        log.log("SIZE SETTINGS OR ENABLED WORD OR PDF, YOU WILL ");
        log.log("HAVE TO REDO THESE CHANGES");
        
        System.out.println("");
        System.out.print("Press ENTER to continue");
        grabKeyboard();

        MigrateDB.MigrateDBParams p = getInstallParams(args);

        try {
            // Injects the config loaded during the prompts for the length of the migration; the
            // finally block clears it even when the migration throws.
            ASConfig.injectCfg(acfg);
            MigrateDB m = new MigrateDB(p);
            boolean result = m.migrate();
            // The config is updated only when migrate reports success.
            if (result) {
                m.updatecfg();
            }
        } finally {
            ASConfig.injectCfg(null);
        }
    }

}
