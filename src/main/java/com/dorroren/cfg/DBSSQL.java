package com.dorroren.cfg;

import com.dorroren.engine.standard.ArchiveFile;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.ErrorHandle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds per-database SQL command lists, loaded by XStream from an XML resource on the class path.
 * One shared instance is built on first use.
 */
public class DBSSQL 
{

	private DBSSQL( )
	{ }

	private static DBSSQL m_instance = null;

	private static final String DBSERVERSPECIFICFILE = "/config/DBSpecificSQL.xml";

	/**
	 * Lists missing from the XML may come back null, which the getSorted methods turn into an
	 * empty list.
	 */
	private List<DBCommand> oracleTriggers = new ArrayList<DBCommand>(0);
	private List<DBCommand> mssqlTriggers = new ArrayList<DBCommand>(0);
	
	private List<DBCommand> mssqlconf = new ArrayList<DBCommand>(0);
	private List<DBCommand> oracleconf = new ArrayList<DBCommand>(0);
	private List<DBCommand> mysqlTriggers= new ArrayList<DBCommand>(0);
	private List<DBCommand> mysqlconf= new ArrayList<DBCommand>(0);
	private List<DBCommand> postgresTriggers= new ArrayList<DBCommand>(0);
	private List<DBCommand> postgresconf= new ArrayList<DBCommand>(0);
	private List<DBCommand> messageDBAdditionalIndexes= new ArrayList<DBCommand>(0);
	private List<DBCommand> dropMessageDBAdditionalIndexes= new ArrayList<DBCommand>(0);
	private List<DBCommand> messageDB2FKIndexes= new ArrayList<DBCommand>(0);
	private List<DBCommand> messageDB3FKIndexes= new ArrayList<DBCommand>(0);
	private List<DBCommand> dropMessageDB3FKIndexes= new ArrayList<DBCommand>(0);
	private List<DBCommand> configDBAdditionalIndexes= new ArrayList<DBCommand>(0);
	private List<DBCommand> configDB2FKIndexes= new ArrayList<DBCommand>(0);
	private List<DBCommand> configDB3FKIndexes= new ArrayList<DBCommand>(0);


	/**
	 * synchronized so that concurrent first calls parse the file only once. Any read failure is
	 * reported and rethrown as ClassNotFoundException. The XML root must map to DBSSQL.
	 */
	public static synchronized DBSSQL getSQL() throws ClassNotFoundException
	{
		if ( m_instance == null )	{
			// Load config from the config file

			DBSSQL dbSpecificSQL = null;
			  
			InputStream is = null;
			try {
				// Read it from config file in class path 
	  			is = DBSSQL.class.getResourceAsStream(DBSERVERSPECIFICFILE);
	  			// getResourceAsStream gives null for a missing resource. Throwing here sends that
	  			// case through the same report-and-throw path.
	  			if ( is == null )
	  				throw new IOException("DB Specific SQL not found");
	  			dbSpecificSQL = (DBSSQL)ArchiveFile.getXStream().fromXML(is);
	        } catch ( IOException e ) {
				ErrorHandle.reportError("DBSSQL.load", e);
				throw new ClassNotFoundException("DBSSQL won't load"); // Reuse exception from class
			} finally {				
				// Runs on every path, including when is is still null.
				StreamUtils.close( is );
			}
			
			// Assigned only after a successful parse, so a failed load leaves m_instance null and
			// the next call tries again.
			m_instance = dbSpecificSQL;
		}
		return m_instance;
	}

	/**
	 * Drops the shared instance and parses again. If the reload fails, m_instance stays null and
	 * the previous config is no longer returned. Both methods lock the class, so a reload cannot
	 * interleave with a first load.
	 */
	public static synchronized DBSSQL reloadCfg() throws ClassNotFoundException {
		m_instance = null;
		return getSQL();
	}

	/**
	 * Getters return the shared list itself, so changes made by a caller are seen by every other
	 * user of the instance.
	 */
	public List<DBCommand> getOracleTriggers()
	{
		return oracleTriggers;
	}

	public void setOracleTriggers(List<DBCommand> oracle)
	{
		oracleTriggers = oracle;
	}

	public List<DBCommand> getMssqlTriggers()
	{
		return mssqlTriggers;
	}

	public void setMssqlTriggers(List<DBCommand> mssql)
	{
		mssqlTriggers = mssql;
	}
	
	public List<DBCommand> getMssqlconf() {
		return mssqlconf;
	}

	public void setMssqlconf(List<DBCommand> mssqlconf) {
		this.mssqlconf = mssqlconf;
	}

	public List<DBCommand> getOracleconf() {
		return oracleconf;
	}

	public void setOracleconf(List<DBCommand> oracleconf) {
		this.oracleconf = oracleconf;
	}

	public List<DBCommand> getMysqlTriggers() {
		return mysqlTriggers;
	}

	public void setMysqlTriggers(List<DBCommand> mysql)
	{
		mysqlTriggers = mysql;
	}
	
	public List<DBCommand> getMysqlconf() {
		return mysqlconf;
	}

	public void setMysqlconf(List<DBCommand> mysqlconf) {
		this.mysqlconf = mysqlconf;
	}

	public List<DBCommand> getPostgresTriggers() {
		return postgresTriggers;
	}

	public void setPostgresTriggers(List<DBCommand> postgres)
	{
		postgresTriggers = postgres;
	}
	
	public List<DBCommand> getPostgresconf() {
		return postgresconf;
	}

	public void setPostgresconf(List<DBCommand> postgresconf) {
		this.postgresconf = postgresconf;
	}

	public List<DBCommand> getMessageDBAdditionalIndexes() {
		return messageDBAdditionalIndexes;
	}

	public void setMessageDBAdditionalIndexes(
			List<DBCommand> messageDBAdditionalIndexes) {
		this.messageDBAdditionalIndexes = messageDBAdditionalIndexes;
	}

	public List<DBCommand> getConfigDBAdditionalIndexes() {
		return configDBAdditionalIndexes;
	}

	public void setConfigDBAdditionalIndexes(
			List<DBCommand> configDBAdditionalIndexes) {
		this.configDBAdditionalIndexes = configDBAdditionalIndexes;
	}
	
	public List<DBCommand> getMessageDB2FKIndexes() {
		return messageDB2FKIndexes;
	}

	public void setMessageDB2FKIndexes(List<DBCommand> messageDB2FKIndexes) {
		this.messageDB2FKIndexes = messageDB2FKIndexes;
	}

	public List<DBCommand> getMessageDB3FKIndexes() {
		return messageDB3FKIndexes;
	}

	public void setMessageDB3FKIndexes(List<DBCommand> messageDB3FKIndexes) {
		this.messageDB3FKIndexes = messageDB3FKIndexes;
	}

	public List<DBCommand> getConfigDB2FKIndexes() {
		return configDB2FKIndexes;
	}

	public void setConfigDB2FKIndexes(List<DBCommand> configDB2FKIndexes) {
		this.configDB2FKIndexes = configDB2FKIndexes;
	}

	public List<DBCommand> getConfigDB3FKIndexes() {
		return configDB3FKIndexes;
	}

	public void setConfigDB3FKIndexes(List<DBCommand> configDB3FKIndexes) {
		this.configDB3FKIndexes = configDB3FKIndexes;
	}

	public List<DBCommand> getDropMessageDBAdditionalIndexes() {
		return dropMessageDBAdditionalIndexes;
	}

	public void setDropMessageDBAdditionalIndexes(
			List<DBCommand> dropMessageDBAdditionalIndexes) {
		this.dropMessageDBAdditionalIndexes = dropMessageDBAdditionalIndexes;
	}

	public List<DBCommand> getDropMessageDB3FKIndexes() {
		return dropMessageDB3FKIndexes;
	}

	public void setDropMessageDB3FKIndexes(
			List<DBCommand> dropMessageDB3FKIndexes) {
		this.dropMessageDB3FKIndexes = dropMessageDB3FKIndexes;
	}

	/**
	 * Reloads the config and prints one list, as a quick check that the resource parses.
	 */
	public static void main(String[] args) throws ClassNotFoundException {
		DBSSQL db = reloadCfg();
		System.out.println(db.getConfigDB3FKIndexes());
	}

	/**
	 * Sort configDBAdditionalIndexes in place and return it
	 * null will be converted to empty list
	 * @return
	 */
	public List<DBCommand> getSortedConfigDBAdditionalIndexes() {
		// Sorts the shared list in place, so every later caller sees the new order. The empty list
		// used for null is not stored back, so each such call gets a fresh one.
		List<DBCommand> l = getConfigDBAdditionalIndexes();
		if ( l == null ) {
			l = new ArrayList<DBCommand>(); 
		}
		Collections.sort(l, DBCommand.DBCOMMAND_SORT);
		return l;
	}

	/**
	 * Sort ConfigDB3FKIndexes in place and return it
	 * null will be converted to empty list
	 * @return
	 */
	public List<DBCommand> getSortedConfigDB3FKIndexes() {
		List<DBCommand> l = getConfigDB3FKIndexes();
		if ( l == null ) {
			l = new ArrayList<DBCommand>(); 
		}
		Collections.sort(l, DBCommand.DBCOMMAND_SORT);
		return l;
	}

	/**
	 * Sort the oracleconf in place and return it
	 * null will be converted to empty list
	 * @return
	 */	public List<DBCommand> getSortedOracleconf() {
		// This and the getSorted methods below follow the same rules: sort the shared list in
		// place by ascending dbVersion, or return a new empty list when it is null.
		List<DBCommand> l = getOracleconf();
		if ( l == null ) {
			l = new ArrayList<DBCommand>(); 
		}
		Collections.sort(l, DBCommand.DBCOMMAND_SORT);
		return l;
	}

	/**
	 * Sort the mssqlconf in place and return it
	 * null will be converted to empty list
	 * @return
	 */	public List<DBCommand> getSortedMssqlconf() {
		List<DBCommand> l = getMssqlconf();
		if ( l == null ) {
			l = new ArrayList<DBCommand>(); 
		}
		Collections.sort(l, DBCommand.DBCOMMAND_SORT);
		return l;
	}

	/**
	 * Sort the mysqlconf in place and return it
	 * null will be converted to empty list
	 * @return
	 */	public List<DBCommand> getSortedMysqlconf() {
		List<DBCommand> l = getMysqlconf();
		if ( l == null ) {
			l = new ArrayList<DBCommand>(); 
		}
		Collections.sort(l, DBCommand.DBCOMMAND_SORT);
		return l;
	}

	/**
	 * Sort the postgresconf in place and return it
	 * null will be converted to empty list
	 * @return
	 */	public List<DBCommand> getSortedPostgresconf() {
		List<DBCommand> l = getPostgresconf();
		if ( l == null ) {
			l = new ArrayList<DBCommand>(); 
		}
		Collections.sort(l, DBCommand.DBCOMMAND_SORT);
		return l;
	}

	/**
	 * Sort the oracleTriggers in place and return it
	 * null will be converted to empty list
	 * @return
	 */	public List<DBCommand> getSortedOracleTriggers() {
		List<DBCommand> l = getOracleTriggers();
		if ( l == null ) {
			l = new ArrayList<DBCommand>(); 
		}
		Collections.sort(l, DBCommand.DBCOMMAND_SORT);
		return l;
	}

	/**
	 * Sort the mssqlTriggers in place and return it
	 * null will be converted to empty list
	 * @return
	 */	public List<DBCommand> getSortedMssqlTriggers() {
		List<DBCommand> l = getMssqlTriggers();
		if ( l == null ) {
			l = new ArrayList<DBCommand>(); 
		}
		Collections.sort(l, DBCommand.DBCOMMAND_SORT);
		return l;
	}

	/**
	 * Sort the mysqlTriggers in place and return it
	 * null will be converted to empty list
	 * @return
	 */	public List<DBCommand> getSortedMysqlTriggers() {
		List<DBCommand> l = getMysqlTriggers();
		if ( l == null ) {
			l = new ArrayList<DBCommand>(); 
		}
		Collections.sort(l, DBCommand.DBCOMMAND_SORT);
		return l;
	}

	/**
	 * Sort the postgresTriggers in place and return it
	 * null will be converted to empty list
	 * @return
	 */	public List<DBCommand> getSortedPostgresTriggers() {
		List<DBCommand> l = getPostgresTriggers();
		if ( l == null ) {
			l = new ArrayList<DBCommand>(); 
		}
		Collections.sort(l, DBCommand.DBCOMMAND_SORT);
		return l;
	}

	/**
	 * Sort the messageDBAdditionalIndexes in place and return it
	 * null will be converted to empty list
	 * @return
	 */	public List<DBCommand> getSortedMessageDBAdditionalIndexes() {
		List<DBCommand> l = getMessageDBAdditionalIndexes();
		if ( l == null ) {
			l = new ArrayList<DBCommand>(); 
		}
		Collections.sort(l, DBCommand.DBCOMMAND_SORT);
		return l;
	}

	/**
	 * Sort the messageDB3FKIndexes in place and return it
	 * null will be converted to empty list
	 * @return
	 */	public List<DBCommand> getSortedMessageDB3FKIndexes() {
		List<DBCommand> l = getMessageDB3FKIndexes();
		if ( l == null ) {
			l = new ArrayList<DBCommand>(); 
		}
		Collections.sort(l, DBCommand.DBCOMMAND_SORT);
		return l;
	}

}
