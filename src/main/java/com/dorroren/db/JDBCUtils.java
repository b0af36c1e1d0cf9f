/*
 * Static JDBC helpers for code that manages its own connections. The close overloads ignore null
 * and log, rather than throw, any SQLException. The executeQuery overloads bind parameters by
 * position and return an open ResultSet that the caller must close; on failure they close the
 * statement, log, report and rethrow. The executeUpdate overloads bind up to five parameters,
 * always close their statement and report failure as false. The connection factories load a driver
 * class by name and go through DriverManager, and the MySQL readers open a private connection per
 * call and return sentinel values instead of throwing.
 */
package com.dorroren.db;

import com.dorroren.engine.EngineGlobals;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.Vector;

public class JDBCUtils {
    /**
     * Shared logger used by the close helpers, the query and update helpers, and the version
     * check. The transaction helpers and MySQL readers report only through ErrorHandle.
     */
    private static final MNLogger log = MNLoggerImpl.getMNLogger(JDBCUtils.class);
    private static final boolean debug = false;

    /**
     * Closes the connection if it is non-null; a failure is logged and swallowed so this can sit
     * in finally blocks without masking an earlier exception.
     */
    public static void close(Connection con) {
        try {
            if (con != null) {
                con.close();
            }
        } catch (SQLException e) {
            log.error("EXCEPTION: Couldn't close con");
        }

        return;
    }
    
    /**
     * Same null-tolerant, log-and-swallow close for a plain Statement. Java picks the overload by
     * the argument's static type, so a PreparedStatement variable goes to the PreparedStatement
     * overload below.
     */
    public static void close(Statement ps) {
        try {
            if (ps != null) { 			
                ps.close();
            }
        } catch (SQLException e) {
            log.error("EXCEPTION: Couldn't close S");
        }

        return;
    }    
        
    public static void close(CallableStatement cs) {
        try {
            if (cs != null) 			
                cs.close();        
        } catch (SQLException e) {
            log.error("EXCEPTION: Couldn't close CS");
        }
                
        return;
    }
	
    public static void close(PreparedStatement ps) {
        try {
            if (ps != null) { 			
                ps.close();
            }
        } catch (SQLException e) {
            log.error("EXCEPTION: Couldn't close PS");
        }

        return;
    }
	

    /**
     * Null-tolerant close for result sets, called first in finally blocks so the result set is
     * released before its statement and connection.
     */
    public static void close(ResultSet rs) {
        try {
            if (rs != null) 			
                rs.close();		
        } catch (SQLException e) {
            log.error("EXCEPTION: Couldn't close RS");
        }
                
        return;
    }


    /**
     * Binds element i of v to placeholder i + 1, so v = ["a", "b"] gives ?1 = "a" and ?2 = "b". v
     * must hold exactly as many values as the query has placeholders. Limit goes to setMaxRows,
     * where zero means no row limit under JDBC.
     */
    public static ResultSet executeQuery(Connection con, String baseQuery, Vector<String> v, int Limit,
            boolean closeStatementWithResultSet) throws SQLException {
        PreparedStatement ps = null;

        try {
            ps = con.prepareStatement(baseQuery);
            ps.setMaxRows(Limit);

            for (int i = 0;i < v.size();i++)
                ps.setString(i + 1, v.get(i));

            ResultSet rs = ps.executeQuery();
            // With closeOnCompletion the statement closes itself once the returned result set is
            // closed. Without it the statement stays open and is reachable only through
            // rs.getStatement().
            if (closeStatementWithResultSet)
                ps.closeOnCompletion();
            return (rs);
        } catch (SQLException e) {	
            // Make sure the statement is closed before passing the failure on
            close(ps);	
            log.error("Exception in executeQueryV: " + baseQuery + " -- " + v.toString() + "\n" + e.toString());
            ErrorHandle.reportError("executeQuery", e);	
            throw e;
        } 
    }
	
    /**
     * Convenience form that leaves the statement open after the result set is closed.
     */
    public static ResultSet executeQuery(Connection con, String baseQuery, Vector<String> v, int Limit)
        throws SQLException { 
        return executeQuery(con, baseQuery, v, Limit, false);
    } 
    
    /**
     * Runs baseQuery as literal SQL with no parameter binding. Any values must already be part of
     * the string.
     */
    public static ResultSet executeQuery(Connection con, String baseQuery, int limit,
            boolean closeStatementWithResultSet) throws SQLException {
        Statement st = null;

        try {
            st = con.createStatement();
            st.setMaxRows(limit);

            ResultSet rs = st.executeQuery(baseQuery);
            if (closeStatementWithResultSet)
                st.closeOnCompletion();

            return (rs);
        } catch (SQLException e) {
            close(st);
            log.error("Exception in executeQuery0: " + baseQuery + e.toString());
            ErrorHandle.reportError("executeQuery", e);	
            throw e;
        } 
    }

    public static ResultSet executeQuery(Connection con, String baseQuery, int limit) throws SQLException { 

        return executeQuery(con, baseQuery, limit, false);
    }
    

    /**
     * Binding nests: ?2 is set only when readP2 is true, and ?3 only when both readP2 and readP3
     * are true. With readP2 false, readP3 is ignored and only ?1 is bound.
     */
    public static ResultSet executeQuery(Connection con, String baseQuery, String P1, String P2, String P3, int limit,
            boolean readP2, boolean readP3, boolean closeStatementWithResultSet) throws SQLException {
        PreparedStatement ps = null;

        try {
            ps = con.prepareStatement(baseQuery);
            ps.setString(1, P1);

            if (readP2) {
                ps.setString(2, P2);

                if (readP3)
                    ps.setString(3, P3);
            }

            ps.setMaxRows(limit);

            ResultSet rs = ps.executeQuery();
            if (closeStatementWithResultSet)
                ps.closeOnCompletion();

            return (rs);
        } catch (SQLException e) {
            // Logs before closing the statement, unlike the vector form. Both then report and
            // rethrow the original exception.
            log.error("Exception in executeQuery3: " + baseQuery + " -- " + P1 + "--" + P2 + " -- " + P3 + 
                e.toString());
            close(ps);
            ErrorHandle.reportError("executeQuery", e);
            throw e;
        } 
    }
	
    
    public static ResultSet executeQuery(Connection con, String baseQuery, String P1, String P2, String P3, int limit,
            boolean readP2, boolean readP3) throws SQLException {

        return executeQuery(con, baseQuery, P1, P2, P3, limit, readP2, readP3, false);
    }
        
    public static ResultSet executeQuery(Connection con, String baseQuery, String P1, String P2, String P3, int limit)
        throws SQLException { 

        // All three strings are bound, to ?1, ?2 and ?3.
        return executeQuery(con, baseQuery, P1, P2, P3, limit, true, true);
    }

    public static ResultSet executeQuery(Connection con, String baseQuery, String P1, String P2, int limit)
        throws SQLException { 

        // Binds ?1 and ?2 only. The empty P3 is never set because readP3 is false.
        return executeQuery(con, baseQuery, P1, P2, "", limit, true, false);
    }

    public static ResultSet executeQuery(Connection con, String baseQuery, String P1, int limit) throws SQLException { 

        // Binds only ?1. Both flags are false, so the empty placeholders are never used.
        return executeQuery(con, baseQuery, P1, "", "", limit, false, false);
    }
    

    /********************************************* ALL SIMPLE CONVENIENCE METHODS BELOW *****************************/
	 
    /**
     * Will execute the given query with all substitutions and return true or false if it worked
     */
    public static boolean executeUpdate(Connection con, String baseQuery, String P1, String P2, String P3, 
            String P4, String P5, int limit) { 

        // Binds all five strings to ?1 through ?5 via the flag-driven form below.
        return executeUpdate(con, baseQuery, P1, P2, P3, P4, P5, limit, true, true, true, true);

    }

    /**
     * Will execute the given query with the variable substitutions and return true or false if it worked
     */
    public static boolean executeUpdate(Connection con, String baseQuery, String P1, String P2, String P3, 
            String P4, int limit) { 

        // Binds four strings. The trailing empty P5 is skipped because writeP5 is false.
        return executeUpdate(con, baseQuery, P1, P2, P3, P4, "", limit, true, true, true, false);
    }

    /**
     * The write flags nest like the read flags of executeQuery: a later flag counts only if every
     * earlier one is true. For example, writeP2 = false with writeP3 = true still binds only ?1.
     */
    public static boolean executeUpdate(Connection con, String baseQuery, String P1, String P2, String P3, String P4,
            String P5, int limit, boolean writeP2, boolean writeP3, boolean writeP4, boolean writeP5){
        PreparedStatement ps = null;

        try {
            ps = con.prepareStatement(baseQuery);

            ps.setString(1, P1);

            if (writeP2) {
                ps.setString(2, P2);

                if (writeP3) {
                    ps.setString(3, P3);

                    if (writeP4) {
                        ps.setString(4, P4);

                        if (writeP5) {
                            ps.setString(5, P5);
                        }	
                    }
                }
            }

            ps.setMaxRows(limit);

            ps.executeUpdate();

        } catch (SQLException e) {
            log.error("Exception in executeUpdateSingle4: " + baseQuery + " --" + P1 +
                " --" + P2 + " -- " + " -- " + P3 + " -- " + P4 + " -- " + P5 + e.toString());
            ErrorHandle.reportError("executeUpdate", e);
            // The finally block still runs after this return, so the statement is closed on both
            // the success and the failure paths.
            return false; 
        } finally {
            close(ps);
        }
        return true;
    }
    
    /**
     * Will execute the given query with all substitutions and return true or false if it worked
     */
    
    public static boolean executeUpdate(Connection con, String baseQuery, String P1, String P2, String P3, int limit) { 

        // Binds three strings. writeP4 and writeP5 are false, so the two empty strings are never
        // set.
        return executeUpdate(con, baseQuery, P1, P2, P3, "", "", limit, true, true, false, false);
    }

    /**
	 * Will execute the given 3 input query and return true or false if it worked
	 * 
	 * @param P1 - String
	 * @param P2 - String
	 * @param P3 - int
	 *
	 * @return true if it worked, false on error
	 */
    public static boolean executeUpdate(Connection con, String baseQuery, String P1, String P2, int P3, int limit) { 	              
        // Mixed-type form: two strings, then the int P3 bound with setInt as ?3. The prepared
        // statement is always closed in finally.
        PreparedStatement ps = null;

        try {
            ps = con.prepareStatement(baseQuery);

            ps.setString(1, P1);
            
            ps.setString(2, P2); 
            
            ps.setInt(3, P3);
          

            ps.setMaxRows(limit);

            ps.executeUpdate();

        } catch (SQLException e) {
            log.error("Exception in executeUpdateSingle3i: " + baseQuery + " --" + P1+ " --" + P2+ " -- " + P3+ "\n" + e.toString());
            ErrorHandle.reportError("executeUpdate", e);
            return false;
        } finally {
            close(ps);
        }
        return true;

    }
   

    /**
     * Will execute the given 2 input query and return true or false if it worked
     * 
     * @param P1 - String
     * @param P2 - long
     *
     * @return true if it worked, false on error
     */
    public static boolean executeUpdate(Connection con, String baseQuery, String P1, long P2, int limit) {

        // Binds a string as ?1 and a long as ?2.
        PreparedStatement ps = null;

        try {
            ps = con.prepareStatement(baseQuery);

            ps.setString(1, P1);
            ps.setLong(2, P2);

            ps.setMaxRows(limit);
                

            ps.executeUpdate();

        } catch (SQLException e) {
            log.error("Exception in executeUpdateSingle2l: " + baseQuery + " --" + P1+ " --" + P2 + e.toString());
            ErrorHandle.reportError("executeUpdate", e);
            return false;
        } finally {
            close(ps);
        }
        return true;

    }

    /**
     * Will execute the given query with all substitutions and return true or false if it worked
     */
    public static boolean executeUpdate(Connection con, String baseQuery, String P1, String P2, int limit){ 

        // Binds ?1 and ?2 only. writeP3 is false, so no later flag is checked.
        return executeUpdate(con, baseQuery, P1, P2, "", "", "", limit, true, false, false, false);
    }

    /**
     * Will execute the given query with all substitutions and return true or false if it worked
     */
    public static boolean executeUpdate(Connection con, String baseQuery,String P1,  int limit){ 

        // Binds only ?1, since writeP2 is false.
        return executeUpdate(con, baseQuery, P1, "", "", "","", limit, false, false, false, false);
    }

    /**
     * Executes literal SQL with no parameters. It returns false after logging and reporting any
     * SQLException, and the statement is closed either way.
     */
    public static boolean executeUpdate(Connection con, String baseQuery, int limit) {
        Statement st = null;

        try {
            st = con.createStatement();
            st.setMaxRows(limit);

            st.executeUpdate(baseQuery);

        } catch (SQLException e) {
            log.error("Exception in executeUpdateSingle: " + baseQuery + " --" + e.toString());
            ErrorHandle.reportError("executeUpdate", e);
            return false;

        } finally {
            close(st);
        }
        return true;
    }


    /**
     * Reports the failure and returns false instead of throwing.
     */
    public static boolean setAutoCommit(Connection con, boolean autoCommit) {
        try {
            con.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            ErrorHandle.reportError("SetAutoCommit", e);
            return false;
        }

        return true;
    }

    /**
     * After a successful commit, auto-commit is switched back on, so callers that turned it off
     * for a transaction do not have to restore it. If either step fails, the connection is rolled
     * back and false is returned.
     */
    public static boolean commit(Connection con) {
        try {
            con.commit();
            con.setAutoCommit(true);
        } catch (SQLException e) {
            ErrorHandle.reportError("commit", e);
            JDBCUtils.rollback(con);
            return false;
        }

        return true;
    }

    /**
     * Will return a string usable in the IN section of a Prepared state ie. "IN (?,?,?,?)"
     * 
     * @param v
     * @return something like <i>(?,?,?,?)</i> to be inserted into an IN in a prepared state
     */
    public static String getINSet(Vector<String> v) {
        // Builds one placeholder per element, for example a vector of 3 gives "(?,?,?)". An empty
        // vector gives "()".
        StringBuilder result = new StringBuilder("(");
        boolean first = true;

        for (int i = 0;i < v.size();i++) {
            if (first)
                first = false;
            else
                result.append(",");

            result.append("?");
        }

        result.append(")");

        return result.toString();
    }

    /**
     * Reports a rollback failure and returns false. Callers such as commit ignore the result.
     */
    public static boolean rollback(Connection con) {
        try {
            con.rollback();
        } catch (SQLException e) {
            ErrorHandle.reportError("DuringRollback", e);
            return false;
        }

        return true;
    }

    /**
     * Reads URL, driver class, user and password from the config and opens an unpooled connection.
     */
    public static Connection getMessageCon(ASConfig cfg) 
        throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        return getMessageCon(cfg.getDBURL(), cfg.getDBDriver(), cfg.getDBUser(), cfg.getDBPass());
    }


    public static Connection getMessageCon(String dbURL, String dbDriver, String dbUser, String dbPassword)
        throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {

        // Creating an instance forces the driver class to load, so it can register with
        // DriverManager before the connection is requested.
        EngineGlobals.getClassForName(dbDriver).newInstance();
        return DriverManager.getConnection(dbURL, dbUser, dbPassword);
    }



    /**
     * Opens a connection from the config, delegates the check, and closes the connection in
     * finally even when the check throws.
     */
    public static boolean checkPostgresForLanguageInstall(ASConfig cfg) 
        throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {

        Connection con = null;
        ResultSet rs = null;

        try {
            con = getMessageCon(cfg);
            return checkPostgresForLanguageInstall(con);
        } finally {
            close(rs);
            close(con);
        }
    }

    /**
     * Limits the query to one row and returns true only if a row comes back, meaning pg_language
     * lists plpgsql. The result set is closed here, but its statement was not set to close on
     * completion.
     */
    public static boolean checkPostgresForLanguageInstall(Connection con)
        throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {

        ResultSet rs = null;

        try {
            String baseQuery = "SELECT lanname FROM pg_catalog.pg_language WHERE lanname = 'plpgsql'";

            rs = executeQuery(con, baseQuery, 1);

            boolean result = rs.next();

            return (result);
        } finally {
            close(rs);
        }
    }
	
    /***************************************** getConfigCon *************************************************************/

    public static Connection getConfigCon(ASConfig cfg) 
        throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {

        // Uses the separate configuration-database settings. SQLServer.getAdditionalURL supplies a
        // driver-dependent suffix appended to the URL.
        EngineGlobals.getClassForName(cfg.getConfDBDriver()).newInstance();
        Connection con = DriverManager.getConnection(
                cfg.getConfDBURL() + SQLServer.getAdditionalURL(cfg.getConfDBDriver()), cfg.getConfDBUser(),
                cfg.getConfDBPass());

        return con;
    }

    
    public static Set<PooledDataSource> getAllConnectionPools(){
        // Returns the registry's set of c3p0 pooled data sources in this JVM.
        return C3P0Registry.getPooledDataSources();
    }

    /******************************************************* MYSQL UTILITIES ***********************************************/

    public static long checkAllowedPackets(String dbURL, String dbDriver, String dbUser, String dbPassword) {
        // Returns -2 for any driver other than the MySQL one, so callers can tell "not MySQL"
        // apart from -1, which means the lookup failed or found no row.
        if (!dbDriver.equals("com.mysql.jdbc.Driver"))
            return -2;

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        long packetSize = -1;

        try {
            con = getMessageCon(dbURL, dbDriver, dbUser, dbPassword);

            st = con.createStatement();
            rs = st.executeQuery("SHOW VARIABLES LIKE 'max_allowed_packet'");

            // If several rows match, the last one wins. A value that cannot be parsed becomes -1
            // through the default passed to stringToLong.
            while (rs.next()) 
                packetSize = StringUtils.stringToLong(rs.getString(2), -1L);
        } catch (Exception e) {
            ErrorHandle.reportError("maxpacket", e);
        } finally {
            close(rs);
            close(st);
            close(con);
        }

        return packetSize;
    }

    public static void setAllowedPackets(long packetSize, String dbURL, String dbDriver, String dbUser,
            String dbPassword) throws SQLException {
        // Silently does nothing for drivers other than MySQL.
        if (!dbDriver.equals("com.mysql.jdbc.Driver"))
            return;

        Connection con = null;
        Statement st = null;

        try {
            con = getMessageCon(dbURL, dbDriver, dbUser, dbPassword);

            st = con.createStatement();
            // packetSize is a long, so the concatenated text holds only digits and an optional
            // minus sign.
            st.execute("SET GLOBAL max_allowed_packet=" + packetSize);
        } catch (Exception e) {
            // Driver-loading errors are wrapped so callers handle only SQLException, while SQL
            // failures pass through unchanged.
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw new SQLException(e);
        } finally {
            close(st);
            close(con);
        }

        return;
    }

    public static String getMySQLTempDirectory(String dbURL, String dbDriver, String dbUser, String dbPassword) {
        // Returns "" both for drivers other than MySQL and when the lookup fails.
        if (!dbDriver.equals("com.mysql.jdbc.Driver"))
            return ("");

        String result = "";

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            con = getMessageCon(dbURL, dbDriver, dbUser, dbPassword);

            st = con.createStatement();
            rs = st.executeQuery("SHOW VARIABLES LIKE 'tmpdir'");

            // The + "" turns a null column value into the text "null" rather than a null
            // reference.
            while (rs.next()) 
                result = rs.getString(2) + "";	
        } catch (Exception e) {
            ErrorHandle.reportError("maxpacket", e);
        } finally {
            close(rs);
            close(st);
            close(con);
        }

        return result;
    }

    public static long getInnoDBBuffer(String dbURL, String dbDriver, String dbUser, String dbPassword) {
        // Unlike checkAllowedPackets, -1 means both "not MySQL" and "lookup failed", so callers
        // cannot tell the two apart.
        if (!dbDriver.equals("com.mysql.jdbc.Driver"))
            return -1;

        long result = -1;

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            con = getMessageCon(dbURL, dbDriver, dbUser, dbPassword);

            st = con.createStatement();
            rs = st.executeQuery("SHOW VARIABLES LIKE 'innodb_buffer_pool_size'");

            while (rs.next()) 
                result = StringUtils.stringToLong(rs.getString(2), -1L);
        } catch (Exception e) {
            ErrorHandle.reportError("maxpacket", e);
        } finally {
            close(rs);
            close(st);
            close(con);
        }

        return result;
    }
    
    /**
     * Returns 1 for MySQL 5.0, 2 for 5.1, 3 for 5.5, 4 for 5.6, 0 if unknown
     * and -1 if the driver is not MySQL.
     */
    public static int getMySQLVersion(String dbURL, String dbDriver, String dbUser, String dbPassword) {
        if (!dbDriver.equals("com.mysql.jdbc.Driver"))
            return -1;

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            con = getMessageCon(dbURL, dbDriver, dbUser, dbPassword);

            st = con.createStatement();
            rs = st.executeQuery("SELECT VERSION()");

            while (rs.next()) {
				String version = rs.getString(1) ;
				// Null version rows are skipped, and the loop keeps going in case a later row is
				// usable.
				if(version==null) {
					continue;
				}
				else if(version.startsWith("5.0.")) {
					// Matching is by prefix, so "5.5.40" returns 3. "8.0.1" matches none, logs a
					// warning, and falls through to 0 once the rows run out.
					return 1 ;
				}
				else if(version.startsWith("5.1.")) {
					return 2 ;
				}

				else if(version.startsWith("5.5.")) {
					return 3 ;
				}
				else if(version.startsWith("5.6.")) {
					return 4 ;
				}
				else {				
					log.warn("Can't recognize MySQL Version : " + version);
				}
			}
		return 0 ;
				
            
        } catch (Exception e) {
            ErrorHandle.reportError("getMySQLVersion", e);
        } finally {
            close(rs);
            close(st);
            close(con);
        }

        // Reached only when an exception was reported, so connection and query failures also give
        // 0, the same as an unrecognised version.
        return 0 ;
    }

}
