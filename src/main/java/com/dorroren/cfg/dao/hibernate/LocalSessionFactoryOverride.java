/*
 * Builds the Hibernate session factory from database settings loaded at run time.
 * newSessionFactory reads the connection properties, lets SQLServer set the naming strategy, and
 * loads the driver class. It then writes the dialect, driver, URL, user and password into the
 * Configuration before building it. Missing properties or an unloadable driver abort the build
 * with HibernateException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.interfaces.RetainDataSourcePostProcessor;
import com.dorroren.cfg.model.enumerator.HibernatePropertiesKeyEnum;
import com.dorroren.db.SQLServer;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;

public class LocalSessionFactoryOverride extends LocalSessionFactoryBean {
	
	private static final MNLogger log = MNLoggerImpl.getMNLogger(LocalSessionFactoryOverride.class);
	
	protected SessionFactory newSessionFactory(Configuration config) throws HibernateException {
		String dbDriver = null;
		String dbUser = null;
		String dbPassword = null;
		String dbURL = null;
		Properties props = null;
		
		try {
			props = RetainDataSourcePostProcessor.getDBProperties();
			// A null result is turned into an IOException so it follows the same report-and-throw
			// path as a read failure.
			if (props == null) {
				throw new IOException("Wiring properies shouldn't be null!");
			}
		} catch (IOException e) {
			ErrorHandle.reportError("newSessionFactory", e);
			throw new HibernateException(e);
		}
		
		dbURL = props.getProperty("db.url");
		dbUser = props.getProperty("db.user");
		dbPassword = props.getProperty("db.pass");
		dbDriver = props.getProperty("db.class");
		
        SQLServer.getInstance().setNamingStategy(config, dbDriver);               

		try {
			// Instantiating the driver class forces its static initialisation, where JDBC drivers
			// conventionally register themselves with DriverManager.
			EngineGlobals.getClassForName(dbDriver).newInstance();
		} catch (Exception e) {
			throw new HibernateException(e);
		}
		
		// For log4jdbc URLs the spy driver is loaded too; if it is missing the trace is printed
		// and the build carries on.
		if(dbURL.startsWith("jdbc:log4jdbc:")) {
			try {
				Class.forName("net.sf.log4jdbc.DriverSpy");
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		
		// SQLServer.getAdditionalURL appends driver-specific options to the configured URL, and
		// hbm2ddl.auto set to none leaves the schema untouched.
		config.setProperty(HibernatePropertiesKeyEnum.DIALECT.getStrValue(), SQLServer.getHibernateDialect(dbDriver))
  						.setProperty(HibernatePropertiesKeyEnum.DRIVER_CLASS.getStrValue(), dbDriver)
  						.setProperty(HibernatePropertiesKeyEnum.URL.getStrValue(),  dbURL + SQLServer.getAdditionalURL(dbDriver))
  						.setProperty(HibernatePropertiesKeyEnum.USERNAME.getStrValue(),  dbUser)
  						.setProperty(HibernatePropertiesKeyEnum.PASSWORD.getStrValue(),  dbPassword)
  						.setProperty( "hbm2ddl.auto", "none" );
		
		log.info("About to build newSessionFactory");
		
		return config.buildSessionFactory();
	}
	
	
}
