/*
 * Runs database-specific DDL (indexes, triggers and settings) from the DBSSQL configuration
 * through a Hibernate SessionFactory, picking statement lists by JDBC driver class name. optimize
 * checks a setting and a known driver, optimizeSpecific picks the lists for the config database or
 * the message database, and executeSQLList runs each command whose version is at least minVersion.
 * Each command runs in its own session, and failures are gathered as DBException values rather
 * than thrown, so one bad statement does not stop the rest.
 */
package com.dorroren.hibernate;

import com.dorroren.cfg.DBCommand;
import com.dorroren.cfg.DBSSQL;
import com.dorroren.db.JDBCUtils;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.Work;

public class SpecialDB {

	/**
	 * Plain value holder, not a Throwable, that pairs a caught exception with the SQL text that
	 * raised it; instances are collected in lists and returned to callers.
	 */
	public static class DBException {
		
		private final Exception exception;
		private final String sqlCommand;
	
		public DBException(Exception exception, String sqlCommand) {
			super();
			this.exception = exception;
			this.sqlCommand = sqlCommand;
		}
		public Exception getException() {
			return exception;
		}
		public String getSqlCommand() {
			return sqlCommand;
		}
		
		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("DBException [exception=");
			builder.append(ErrorHandle.exceptionToString(exception));
			builder.append(", sqlCommand=");
			builder.append(sqlCommand);
			builder.append("]");
			return builder.toString();
		}
	}
	
	private static final MNLogger log = MNLoggerImpl.getMNLogger(SpecialDB.class);

	private final SessionFactory sf;
	private final String dbdriver;

	public SpecialDB(SessionFactory sf, String dbDriver) {
		this.sf = sf;
		this.dbdriver = dbDriver;
	}
	
	public List<DBException> optimize(boolean isConfigDB, final int minVersion) {
		// Runs only when the messages/storage setting suppress.optimize is "0" (its default when
		// absent) and the driver is jTDS, Oracle, MySQL or PostgreSQL; in any other case it
		// returns an empty, mutable list.
		if ("0".equals(EngineGlobals.safeReturnString("messages/storage", "suppress.optimize", "0"))) {
			if (	"net.sourceforge.jtds.jdbc.Driver".equals(dbdriver) 
					|| "oracle.jdbc.OracleDriver".equals(dbdriver)
					|| "com.mysql.jdbc.Driver".equals(dbdriver) 
					|| "org.postgresql.Driver".equals(dbdriver)) 
			{
				try {
					return optimizeSpecific(isConfigDB, minVersion);  
				} finally {
					log.info("Optimizations completed successfully");
				}
			}
		}
		return new ArrayList<DBException>();
	}

	@SuppressWarnings("null")
	private List<DBException> optimizeSpecific(boolean isConfigDB, final int minVersion) {
		List<DBCommand> sqlList = null;
		List<DBException> batchErrors = new ArrayList<DBException>();
		DBSSQL dbSpecificSQL = null;
		try {
			// Statement lists are reloaded on each run; if loading throws ClassNotFoundException,
			// optimization is skipped and an empty error list is returned.
			dbSpecificSQL = DBSSQL.reloadCfg();
		} catch (ClassNotFoundException ex) {
			log.fatal("Cannot optimize the database because the optimization file is missing: DBSpecificSQL.xml");
			return batchErrors;
		}
		if (isConfigDB) {
			sqlList = dbSpecificSQL.getSortedConfigDBAdditionalIndexes();
			batchErrors.addAll(executeSQLList(sqlList, minVersion));
			// Foreign key index lists run for Oracle, jTDS and PostgreSQL only.
			if (dbdriver.equals("oracle.jdbc.OracleDriver")
					|| dbdriver.equals("net.sourceforge.jtds.jdbc.Driver")
					|| dbdriver.equals("org.postgresql.Driver")) {
				// Create additional indexes on foreign key columns
				// (not run for MySQL)
				sqlList = dbSpecificSQL.getSortedConfigDB3FKIndexes();
				batchErrors.addAll(executeSQLList(sqlList, minVersion));
			}

			if (dbdriver.equals("oracle.jdbc.OracleDriver")) {
				batchErrors.addAll(executeSQLList(dbSpecificSQL.getSortedOracleconf(), minVersion));
			} else if (dbdriver.equals("net.sourceforge.jtds.jdbc.Driver")) {
				batchErrors.addAll(executeSQLList(dbSpecificSQL.getSortedMssqlconf(), minVersion));
			} else if (dbdriver.equals("com.mysql.jdbc.Driver")) {
				batchErrors.addAll(executeSQLList(dbSpecificSQL.getSortedMysqlconf(), minVersion));
			} else if (dbdriver.equals("org.postgresql.Driver")) {
				batchErrors.addAll(executeSQLList(dbSpecificSQL.getSortedPostgresconf(), minVersion));
			}
		} else {
			// Message database path: triggers run first, so at this point batchErrors holds only
			// trigger failures.
			log.info("Triggers....");

			if (dbdriver.equals("oracle.jdbc.OracleDriver")) {
				batchErrors.addAll(executeSQLList(
						dbSpecificSQL.getSortedOracleTriggers(), minVersion));
			} else if (dbdriver.equals("net.sourceforge.jtds.jdbc.Driver")) {
				batchErrors.addAll(executeSQLList(
						dbSpecificSQL.getSortedMssqlTriggers(), minVersion));

			} else if (dbdriver.equals("com.mysql.jdbc.Driver")) {
				batchErrors.addAll(executeSQLList(
						dbSpecificSQL.getSortedMysqlTriggers(), minVersion));
			} else if (dbdriver.equals("org.postgresql.Driver")) {
				batchErrors.addAll(executeSQLList(
						dbSpecificSQL.getSortedPostgresTriggers(), minVersion));
			}
			// Any trigger failure logs each error and returns at once, so the message database
			// indexes below are never attempted.
			if (!batchErrors.isEmpty()) {
				log.error("Exception(s) while creating triggers - cannot proceed ");
				for (DBException e : batchErrors) {
					log.error(e);
				}
				return batchErrors;
			}

			sqlList = dbSpecificSQL.getSortedMessageDBAdditionalIndexes();
			batchErrors.addAll(executeSQLList(sqlList, minVersion));

			if (dbdriver.equals("oracle.jdbc.OracleDriver")
					|| dbdriver.equals("net.sourceforge.jtds.jdbc.Driver")
					|| dbdriver.equals("org.postgresql.Driver")) {
				sqlList = dbSpecificSQL.getSortedMessageDB3FKIndexes();
				batchErrors.addAll(executeSQLList(sqlList, minVersion));
			}
		}
		return batchErrors;
	}

	/**
	 * Runs commands in list order and skips any whose getDbVersion is below minVersion: with
	 * minVersion 5, commands tagged 4 are skipped while those tagged 5 and 6 run. A failing
	 * command adds one DBException and the loop goes on, so the result has one entry per failed
	 * command and is empty when all succeed.
	 */
	public List<DBException> executeSQLList(List<DBCommand> sqlCommands, int minVersion) {
		List<DBException> batchErrors = new ArrayList<DBException>();
		for (DBCommand sqlCommand : sqlCommands) {
			if (sqlCommand.getDbVersion() < minVersion)
				continue;
			DBException e = executeSQL(sqlCommand.getCommand());
			if (e != null) {
				batchErrors.add(e);
			}
		}
		return batchErrors;
	}

	private DBException executeSQL(final String sqlCommand) {
		Session mySession = null;
		boolean fromException = false;
		DBException result = null;

		// An empty command counts as success and no session is opened.
		if (StringUtils.isEmpty(sqlCommand)) {
			return null;
		}

		try {

			mySession = sf.openSession();
			mySession.beginTransaction();

			// The statement runs on the session's own JDBC connection through doWork and is
			// committed on that connection.
			mySession.doWork(new Work() {
				public void execute(Connection con) throws SQLException {
					Statement st = null;
					try {
						st = con.createStatement();
						String tempSqlStatement = "";

						// The trimmed text is logged and executed, while a failure records the
						// untrimmed sqlCommand.
						tempSqlStatement = sqlCommand.trim();

						log.info("Execute " + tempSqlStatement);
						st.execute(tempSqlStatement);

						con.commit();
					} finally {
						JDBCUtils.close(st);
					}
				};
			});

		} catch (Exception e) {
			// Any exception, including one from opening the session, becomes the returned
			// DBException; the flag tells closeHibernate that the work ended in failure.
			fromException = true;
			result = new DBException(e, sqlCommand);
		} finally {
			new HappyHibernate(mySession).closeHibernate(fromException);
		}
		return result;
	}
}
