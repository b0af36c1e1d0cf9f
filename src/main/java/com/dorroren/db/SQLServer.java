package com.dorroren.db;

import com.dorroren.engine.EngineGlobals;
import com.dorroren.hibernate.ExtendedMySQLDialect;
import com.dorroren.hibernate.ExtendedMySQLDialectM;
import com.dorroren.hibernate.OracleNamingStrategy;
import com.dorroren.hibernate.UnicodeSQLServerDialect;
import com.dorroren.hibernate.UnicodeSQLServerDialect2;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.Service;
import com.dorroren.utils.XStreamHelper;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.DerbyDialect;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.PostgreSQLDialect;

/**
 * The Class SQLServer.
 */
public final class SQLServer {

	private static final MNLogger log = MNLoggerImpl
			.getMNLogger(SQLServer.class);

	/**
	 * Index i of jdbcClasses matches index i of jdbcFriendlyNames, because both lists are built
	 * with the same order and the same Derby condition. Add or remove entries in both lists
	 * together, or the driver names and labels will no longer line up.
	 */
	private final List<String> jdbcClasses = getClassList();

	/** The Constant SERVER_MYSQL. */
	public static final String SERVER_MYSQL = "com.mysql.jdbc.Driver";

	/** The Constant SERVER_MSSQL. */
	public static final String SERVER_MSSQL = "net.sourceforge.jtds.jdbc.Driver";

	/** The Constant SERVER_ORACLE. */
	public static final String SERVER_ORACLE = "oracle.jdbc.OracleDriver";

	/** The Constant OLD_SERVER_ORACLE. */
	public static final String OLD_SERVER_ORACLE = "oracle.jdbc.driver.OracleDriver";

	/** The Constant SERVER_MSSQL_MS. */
	public static final String SERVER_MSSQL_MS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	/** The Constant SERVER_DB2. */
	public static final String SERVER_DB2 = "com.ibm.db2.jcc.DB2Driver";

	/** The Constant SERVER_POSTGRES. */
	public static final String SERVER_POSTGRES = "org.postgresql.Driver";

	private final List<String> jdbcFriendlyNames = getFriendlyList();

	private static SQLServer m_instance = null;

	public static final String DERBY_CONNECTION_PROLOG = "jdbc:derby://";
	public static final String DERBY_CONNECTION_PARAM = "localhost:1527";
	public static final String DERBY_CONNECTION_EPILOG = "RetainDB;create=true";

	/**
	 * Instantiates a new sQL server.
	 */
	private SQLServer() {
		// limit instantiation to private call
	}

	/**
	 * The single instance is created lazily under the class lock. Both lists are built once at
	 * that moment, so a later change to ALLOW_DERBY_AS_STORAGE does not change them.
	 */
	public static synchronized SQLServer getInstance() {
		if (m_instance == null) {
			m_instance = new SQLServer();
		}
		return m_instance;
	}

	/**
	 * Gets the class list.
	 * 
	 * @return the class list
	 */
	private List<String> getClassList() {
		List<String> l = new java.util.Vector<String>();
		l.add(SERVER_MYSQL);
		l.add(SERVER_MSSQL);
		l.add(SERVER_ORACLE);
		l.add(SERVER_POSTGRES);

		if (EngineGlobals.ALLOW_DERBY_AS_STORAGE) {
			l.add("org.apache.derby.jdbc.ClientDriver");
		}
		return l;
	}

	/**
	 * Gets the friendly list.
	 * 
	 * @return the friendly list
	 */
	private List<String> getFriendlyList() {
		List<String> l = new java.util.Vector<String>();
		l.add("MySQL 5.5");
		l.add("MS SQL 2005,2008,2012");
		l.add("Oracle 10,11");
		l.add("Postgres 9.0,9.1");
		if (EngineGlobals.ALLOW_DERBY_AS_STORAGE) {
			l.add("Derby (non production)");
		}
		return l;
	}

	/**
	 * Checks if is oracle.
	 * 
	 * @param className
	 *            the class name
	 * @return true, if is oracle
	 */
	public boolean isOracle(String className) {
		return className.equalsIgnoreCase(SERVER_ORACLE);
	}

	/**
	 * Checks if is postgres.
	 * 
	 * @param className
	 *            the class name
	 * @return true, if is postgres
	 */
	public boolean isPostgres(String className) {
		return className.equalsIgnoreCase(SERVER_POSTGRES);
	}

	/**
	 * Sets the naming stategy.
	 * 
	 * @param hibcfg
	 *            the hibcfg
	 * @param className
	 *            the class name
	 * @return the configuration
	 */
	public Configuration setNamingStategy(Configuration hibcfg, String className) {
		if (!isOracle(className)) {
			return hibcfg;
		}
		return hibcfg.setNamingStrategy(new OracleNamingStrategy());
	}

	/**
	 * Gets the jdbc classes.
	 * 
	 * @return the jdbc classes
	 */
	public List<String> getJdbcClasses() {
		return Collections.unmodifiableList(jdbcClasses);
	}

	/**
	 * Gets the jdbc friendly names.
	 * 
	 * @return the jdbc friendly names
	 */
	public List<String> getJdbcFriendlyNames() {
		return Collections.unmodifiableList(jdbcFriendlyNames);
	}

	/**
	 * Gets the additional URL.
	 * 
	 * @param className
	 *            the class name
	 * @return the additional URL
	 */
	public static String getAdditionalURL(String className) {
		// For MySQL the result starts with '?' and its parameters. The configured jdbc.url.add
		// text is then appended as-is with no separator, so that setting must carry its own '?' or
		// '&'.
		String result = "";
		if (className.equalsIgnoreCase(SERVER_MYSQL)) {
			 result = result + "?useUnicode=yes&characterEncoding=UTF-8";
		}
		String extraUrl = EngineGlobals.safeReturnString("config/storageconfig","jdbc.url.add","");
		if (  Service.hasLength(extraUrl) ) {
			result += extraUrl;
		}
		return result;
	}

	public static String buildBaseURL(String className, String dbserver,
			String dbname, String instance) {
		// Construct URL
		String dbInstance = instance;


		// Derby ignores dbserver, dbname and instance. It always connects to localhost:1527 and
		// names the store inside the URL.
		if (className.equalsIgnoreCase("org.apache.derby.jdbc.ClientDriver")) {

			return DERBY_CONNECTION_PROLOG + DERBY_CONNECTION_PARAM
					+ "/RetainStore;create=true";
		}
		if (className.equalsIgnoreCase(SERVER_MSSQL_MS)) {
			String prolog = "jdbc:sqlserver://" + dbserver + ";databaseName="
					+ dbname;
			// An instance of "default", in any case, means no instance name is added. The instance
			// must not be null for either SQL Server driver.
			if (instance.equalsIgnoreCase("default")) {
				dbInstance = "";
			} else {
				dbInstance = ";instanceName=" + dbInstance;
			}
			prolog = prolog + dbInstance;
			return prolog;
		}
		if (className.equalsIgnoreCase(SERVER_MYSQL)) {
			return "jdbc:mysql://" + dbserver + "/" + dbname;
		}
		if (className.equalsIgnoreCase(SERVER_MSSQL)) {
			String prolog = "jdbc:jtds:sqlserver://";
			if (instance.equalsIgnoreCase("default")) {
				dbInstance = "";
			} else {
				dbInstance = ";instance=" + dbInstance;
			}
			if (dbserver.indexOf(':') == -1) {
				return prolog + dbserver + ":1433/" + dbname + dbInstance;
			} else {
				return prolog + dbserver + "/" + dbname + dbInstance;
			}

		}

		if (className.equalsIgnoreCase(SERVER_ORACLE)) {
			String prolog = "jdbc:oracle:thin:@";
			// If dbserver has no port, 1521 is added. For example, "ora1" with dbname "ORCL" gives
			// "jdbc:oracle:thin:@ora1:1521:ORCL".
			if (dbserver.indexOf(':') == -1) {
				return new StringBuilder().append(prolog).append(dbserver)
						.append(":1521").append(':').append(dbname)
						.toString();
			} else {
				return prolog + dbserver + ':' + dbname;
			}
		}

		if (className.equalsIgnoreCase(SERVER_POSTGRES)) {
			return "jdbc:postgresql://" + dbserver + '/' + dbname;
		}
		if (className.equalsIgnoreCase(SERVER_DB2)) {
			return "jdbc:db2://" + dbserver + "/" + dbname;
		}
		// An unknown driver returns this message instead of throwing. The returned text does not
		// start with "jdbc:".
		return className + " unsupported.";
	}

	/**
	 * Gets the hibernate dialect.
	 * 
	 * @param className
	 *            the class name
	 * @return the hibernate dialect
	 */
	public static String getHibernateDialect(String className) {
		return getHibernateDialect(className, false);
	}

	/**
	 * Gets the hibernate dialect.
	 * 
	 * @param className
	 *            the class name
	 * @param messageDB
	 *            the message db
	 * @return the hibernate dialect
	 */
	public static String getHibernateDialect(String className, boolean messageDB) {
		String result = "";

		String c = className;

		// This Derby check stands outside the chain below. That works only because none of the
		// later branches can match the Derby driver name.
		if (className.equalsIgnoreCase("org.apache.derby.jdbc.ClientDriver")) {
			result = DerbyDialect.class.getName();
		}

		if (c.equalsIgnoreCase(SERVER_MYSQL)) {
			// The messageDB flag only affects MySQL. Every other driver gets the same dialect
			// either way.
			result = messageDB ? ExtendedMySQLDialectM.class.getName()
					: ExtendedMySQLDialect.class.getName();
		} else if (c.equalsIgnoreCase(SERVER_MSSQL_MS) || c.equalsIgnoreCase(SERVER_MSSQL)) {
			log.info("MS SQL Server .., determining dialect...");
			// The misc flag "dialect.mssql.enhanced" picks the dialect for both the jTDS driver
			// and the Microsoft driver.
			boolean enhanced = EngineGlobals
					.getMisc("dialect.mssql.enhanced");

			if (!enhanced) {
				log.info("Use extended SQLServerDialect [old]");
				result = UnicodeSQLServerDialect.class.getName();
			} else {
				log.info("Use extended SQLServer2005Dialect [new]");
				result = UnicodeSQLServerDialect2.class.getName();
			}
		} else if (c.equalsIgnoreCase(SERVER_ORACLE)) {
			result = Oracle10gDialect.class.getName();
		} else if (c.equalsIgnoreCase(SERVER_POSTGRES)) {
			result = PostgreSQLDialect.class.getName();
		}

		// An empty result means no branch matched. This includes DB2 and the OLD_SERVER_ORACLE
		// name, which have URL support here but no dialect.
		if (result.length() == 0) {
			throw new IllegalArgumentException(
					"Unknown or unsupported Driver selected: " + className);
		}
		return result;
	}

	/**
	 * Checks that the message and config databases can be connected to.
	 * 
	 * @return true, if both connections succeed
	 */
	public static boolean checkSQLServerStatus() {

		// If the configuration is not completely loaded, it is reloaded before either connection
		// is tried.
		ASConfig cfg = ASConfig.getCfg();
		if (!cfg.isCompletelyDone()) {
			cfg = ASConfig.reloadCfg();
		}

		Connection con = null;

		boolean result = false;

		try {
			if (!cfg.isInitEnterpriseDB()) {
				throw new IllegalStateException("EntDB not initialized");
			}
			// The connection is opened only to prove the database can be reached, and the finally
			// block closes it. The config database is tried only if this step succeeded.
			con = JDBCUtils.getMessageCon(cfg);
			result = true;
		} catch (Exception e) {
			// On failure, the whole configuration is serialized to XML and reported along with the
			// exception.
			String myXML = XStreamHelper.toXML(cfg);
			ErrorHandle.reportError("checkSQLServerStatus: ", e);
			ErrorHandle.reportError("continued", myXML);
			result = false;
		} finally {
			JDBCUtils.close(con);
		}

		if (result) {
			try {
				if (!cfg.isInitConfDB()) {
					throw new IllegalStateException("EmbDB not initialized");
				}
				con = JDBCUtils.getConfigCon(cfg);
				result = true;
			} catch (Exception e) {
				String myXML = XStreamHelper.toXML(cfg);
				ErrorHandle.reportError("checkSQLServerStatus: ", e);
				ErrorHandle.reportError("continued", myXML);
				result = false;
			} finally {
				JDBCUtils.close(con);
			}

		}

		return result;
	}
}
