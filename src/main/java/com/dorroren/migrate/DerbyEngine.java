/*
 * Starts a Derby network server over a given database directory, checks that it accepts
 * connections, and brings its schema up to version 14 after taking a backup; it can later
 * checkpoint and stop the server. init drives startup: startupDerby sets the system home and
 * launches the server, then performStartupTasks opens a connection through the shared retry helper
 * and hands it to checkSchemaUpdate. destroy reverses this through shutdown and goodbyeDerby.
 * Connections come from MigrateDB.getDerbyConnection, so the server must be running before any
 * connection is requested.
 */
package com.dorroren.migrate;

import com.dorroren.db.DerbyUtil;
import com.dorroren.db.JDBCUtils;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.derby.drda.NetworkServerControl;

public class DerbyEngine {
	/**
	 * System property Derby reads to find its databases; it has to be set before the server is
	 * created.
	 */
	private static final String DERBY_SYSTEM_HOME="derby.system.home";
	/**
	 * Network client driver class, loaded by name once the server has started.
	 */
	private static final String DERBY_NETWORK_CLIENT_DRIVER="org.apache.derby.jdbc.ClientDriver";
     
	private static final String DERBY_SERVLET_SUCCESSFUL_SHUTDOWN="Derby Servlet successful shutdown.";
	private static final MNLogger log=MNLoggerImpl.getMNLogger(DerbyEngine.class);
	
	private static final String MSG_INIT_SUCCESS="DERBY SERVER loaded successfully";
	private static final String MSG_TERM_SUCCESS="DERBY shutdown was successful.";
	private static final String MSG_TERM_FAILURE="Unexpected Exception was caught from the DERBY shutdown.";
	private static final String MSG_INIT_FAILURE="DERBY startup FAILED!";
	
	public void init(MigrateDB m) throws SQLException
	{
		try {
			m.log("Starting up derby...");
			startupDerby(m.getParams().getDerbyPath());
			performStartupTasks(m);
			m.log("Derby started");			
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so callers can still see it; the finally block below
			// still logs completion.
			Thread.currentThread().interrupt();
			return;
		}
		
		finally {
			m.log("Derby loaded");	
		}
		
	}
	
	private void performStartupTasks(MigrateDB m) throws InterruptedException, SQLException
	{
		Connection con=null;
		
		try {
	
			m.log("Check connection...");
		
			try {
				// Waits for the server to accept connections; getConnectionWithRetry sets the
				// attempt and sleep limits.
				con=getConnectionWithRetry();
			}
			catch (SQLException e)
			{
				m.logError(e);
				JDBCUtils.close(con);
				throw e;
			}
		
			m.log("Checking schema");
			// The open connection is handed to the schema check, which runs the backup and any
			// update on it.
			checkSchemaUpdate(con, m);
			
		}
		finally {
			m.log("Basic Startup tasks done");
		}
		
	}
    
    /**
     * Method to start up DERBY.
     * 
     * @throws IllegalStateException
     *             if the Derby network server cannot be started.
     */

    public static boolean startupDerby(String derbyPath) throws InterruptedException {

        log.info("Derby: Startup Requested");

        boolean result=true;
        Connection con=null;
        try {
            
        	// Set before NetworkServerControl is built so the server opens databases under
        	// derbyPath.
        	System.setProperty(DERBY_SYSTEM_HOME, derbyPath);
            NetworkServerControl nc = new NetworkServerControl();
            nc.start(new PrintWriter(System.out));
            EngineGlobals.getClassForName(DERBY_NETWORK_CLIENT_DRIVER);
            
            log.info(MSG_INIT_SUCCESS);
        }
        catch (InterruptedException e)
        {
        	Thread.currentThread().interrupt();
        	return false;
        }
        catch (Exception ex) {
        	log.info(MSG_INIT_FAILURE);
            ErrorHandle.reportError("DerbyStartup", ex);
            result=false;
            // Any startup failure other than an interruption is reported and turned into an
            // unchecked exception, so callers cannot carry on without Derby.
            throw new IllegalStateException("Cannot proceed without Derby!");
        }
        
        // test Derby connection
        try {

        	 // A failed test connection only makes the method return false; unlike a startup
        	 // failure, it does not throw.
        	 con=getConnectionWithRetry();
        	
        } catch (SQLException e) {
        	result=false;
			log.error("Couldn't get Conn with Retry", e); 
        } finally {
            JDBCUtils.close(con);
        }
        return result;
    }

	private static Connection getConnectionWithRetry() throws InterruptedException,
			SQLException {
		Connection con;
		con=null;
		int count=0;
		 // count is incremented by the loop test, so inside the body it runs from 1 to 50. A null
		 // connection is retried at once without sleeping; if all 50 attempts return null, null is
		 // returned.
		 while (count++<50) {
	        	try {
	        	
	  			  con=MigrateDB.getDerbyConnection();
	  			  if (con==null)
	  			  { 
	  				  continue;
	  			  }
	  			  break;
	        	}
	        	catch (SQLException e) {
	        		// Failures on attempts 1 to 14 each sleep 500 ms, about 7 seconds of waiting
	        		// in all; the failure on attempt 15 is rethrown.
	        		if (count<15)
	        		{
	        			Thread.sleep(500L);
	        		} else {
	        			throw e;
	        		}
	        		
	        	}
	
	        }
		return con;
	}
               
    /**
     * Method to gracefully shutdown Derby.
     */
    private void shutdown() {
        Connection con=null;
        try {
            con=MigrateDB.getDerbyConnection();
            // Runs while the server is still up, before goodbyeDerby stops it.
            DerbyUtil.checkpointDerby(con);
            JDBCUtils.close(con);
            goodbyeDerby();
        } catch (Exception ex) {
            log.info("Error!");
            log.info(ex);
        } finally {
            JDBCUtils.close(con);
        }
    }
    
    
    private void goodbyeDerby()
    {
        try {
        // The no-argument constructor addresses the server at Derby's default host and port, the
        // same one startupDerby started with its no-argument constructor.
        NetworkServerControl server = 
            new NetworkServerControl();
        server.shutdown();
        log.info(MSG_TERM_SUCCESS);
        } catch (Exception e)
        {
        	log.info(MSG_TERM_FAILURE);
        	log.info(e);
        }
    }

    public void destroy() {
        shutdown();
        log.info(DERBY_SERVLET_SUCCESSFUL_SHUTDOWN);
    }

    // Schema update methods:

    /**
     * Check if DERBY schema needs to be updated and perform update if needed.
     * 
     * @param con
     */
    private void checkSchemaUpdate(Connection con, MigrateDB m) throws SQLException

    {
        try {
        m.log("Check schema begin");
        String myQuery = "SELECT PropertyValue from t_DBInfo WHERE PropertyName='schemaVersion'";

        ResultSet rs = null;
        int storedVersion = 0;

        // Target schema version; any stored version below it makes DerbyUtil.doSchemaUpdate run
        // from the stored version up to this one.
        int currentVersion = 14;
        try {
            /* Get stored version of schema */
            rs = JDBCUtils.executeQuery(con, myQuery, 1);
            // No row means no recorded version, so storedVersion stays 0 and the update runs from
            // 0 to 14. A stored 12 updates from 12 to 14, and a stored 15 only logs a warning.
            boolean updateNeeded = !rs.next();
            if (!updateNeeded) {
                storedVersion = rs.getInt(1);
                if (storedVersion < currentVersion) {
                    updateNeeded = true;
                } else if (storedVersion > currentVersion) {
                    m.log("Warning: schema appears to be too new");
                }
            }
            if (updateNeeded) {
            	m.log("Update of Derby Schema required (current="+currentVersion+",stored="+storedVersion);
            	try {
            		m.log("Update Schema begins");
                    // The update runs only after a successful backup; otherwise the schema is left
                    // as it is and no exception is raised.
                    if (backupDerby(con)) {
                        DerbyUtil.doSchemaUpdate(con, storedVersion, currentVersion);
                    } else {
                        m.log("Schema update aborted since backup failed.");
                    }
            	} finally {
            	m.log("Update schema ends");
            	}
            } else {
                m.log("Derby schema is up to date");
            }
        } catch (SQLException e) {
            m.logError(e);
            // Logged to the migration log, then rethrown to init's caller.
            throw e;
        } finally {
            JDBCUtils.close(rs);
        }
        } finally {
        	m.log("Check schema ends");
        }

    }

    /**
     * Backup Derby prior to update
     * 
     * @param con
     * @return true if the backup succeeded
     */
    private boolean backupDerby(Connection con) {

        ASConfig ascfg = ASConfig.getCfg();
        boolean result = false;
        // Without initialised paths no backup is attempted and false is returned, which skips the
        // schema update.
        if (!ascfg.isInitPaths()) {
           return result;
        }
        // For a backup path of /data/bak the target is /data/bak/schema, passed on as an absolute
        // path.
        File ebdbBackup = new File(ascfg.getBackupPath() + File.separator + "schema");

        try {
            log.info("Backing up derby");
            DerbyUtil.backUpDatabase(con, ebdbBackup.getAbsolutePath());
            log.info("Derby backup completed");
            result = true;
        } catch (SQLException ex) {
            ErrorHandle.reportError("backupDerby", ex);
            result = false;
        }
        return result;

    }

}
