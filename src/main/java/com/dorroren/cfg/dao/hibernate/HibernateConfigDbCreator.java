/*
 * Checks that the configured data source can hand out a connection, and builds or updates the
 * database tables from Hibernate mapping files. Both schema paths assemble a fresh Hibernate
 * Configuration in the same order from the ConfigSchema: every mapping resource first, then the
 * base properties, then the merge properties. The no-argument forms run the DDL against the
 * database without printing it. A ConfigSchema with a non-null mapping list must be set before
 * either schema method is called. In this class the data source is read only by doesDbExist.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.interfaces.ConfigDbCreator;
import com.dorroren.cfg.dao.interfaces.ConfigSchema;
import com.dorroren.db.JDBCUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

public class HibernateConfigDbCreator implements ConfigDbCreator 
{
    private static final Logger log = Logger.getLogger(HibernateConfigDbCreator.class);
	private DataSource dataSource;
	private ConfigSchema configSchema;
	
	/**
	 * Returns true once a connection is obtained, and a failed connection is rethrown as
	 * RetainConfigDataAccessException instead of returning false, so callers see either true or an
	 * exception.
	 */
	public boolean doesDbExist() throws RetainConfigDataAccessException 
	{
	    boolean dbExists = false;
		Connection con = null;
		try
		{
		    //Connect to do nothing but establish that the db exists.
			con = getDataSource().getConnection();
			dbExists = true;
		}
		catch (SQLException sqle) 
		{
			throw new RetainConfigDataAccessException(sqle);
		}
		finally 
		{
			// Runs on success and failure alike; con is still null here if getConnection threw.
			JDBCUtils.close(con);
		}
		return dbExists;
	}
    
    public void createSchema() 
    {
        createSchema(false,true);
    }
    public void createSchema(boolean console, boolean execute) 
    {
        Configuration cfg = new Configuration(); 
        
        
        for (String xmlFile : getConfigSchema().getMappingXmlFileList())
        {
            cfg.addResource(xmlFile);
        }
        
        Properties hibernateProperties = getConfigSchema().getHibernateProperties();
        log.info("The properties on the config schema is "+(hibernateProperties==null ? "null" : hibernateProperties));
        if (hibernateProperties!=null)
        { 
            cfg.addProperties(hibernateProperties);
        }

        // These are added after the base properties, so on a shared key this value replaces the
        // base one.
        Properties realTimeHibernateProperties = getConfigSchema().getMergeProperties();
        log.info("The properties on the config schema is "+(realTimeHibernateProperties==null ? "null" : realTimeHibernateProperties));
        if (realTimeHibernateProperties!=null)
        { 
            cfg.addProperties(realTimeHibernateProperties);
        }
        SchemaExport schemaExport = new SchemaExport(cfg);
        // SchemaExport.create drops and recreates the mapped tables: console prints the DDL and
        // execute runs it against the database, so (true,false) only prints the script.
        schemaExport.create(console,execute);
    }
    public void updateSchema(boolean console, boolean execute) 
    {
        Configuration cfg = new Configuration(); 
        
        
        for (String xmlFile : getConfigSchema().getMappingXmlFileList())
        {
            cfg.addResource(xmlFile);
        }
        
        Properties hibernateProperties = getConfigSchema().getHibernateProperties();
        log.info("The properties on the config schema is "+(hibernateProperties==null ? "null" : hibernateProperties));
        if (hibernateProperties!=null)
        { 
            cfg.addProperties(hibernateProperties);
        }

        Properties realTimeHibernateProperties = getConfigSchema().getMergeProperties();
        log.info("The properties on the config schema is "+(realTimeHibernateProperties==null ? "null" : realTimeHibernateProperties));
        if (realTimeHibernateProperties!=null)
        { 
            cfg.addProperties(realTimeHibernateProperties);
        }
        SchemaUpdate schemaUpdate = new SchemaUpdate(cfg);
        // SchemaUpdate alters the existing schema to match the mappings instead of dropping it;
        // the two flags mean the same as in createSchema.
        schemaUpdate.execute(console,execute);
    }
    public void updateSchema() 
    {
        updateSchema(false,true);
    }
	public ConfigSchema getConfigSchema() 
	{
        return configSchema;
    }
    public void setConfigSchema(ConfigSchema configSchema) 
    {
        this.configSchema = configSchema;
    }
    
    public DataSource getDataSource() 
    {
        return dataSource;
    }
    public void setDataSource(DataSource dataSource) 
    {
        this.dataSource = dataSource;
    }

}
