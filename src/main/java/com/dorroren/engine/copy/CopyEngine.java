/*
 * Copies every document row from a source storage engine to a target engine, one page of rows at a
 * time. The constructor builds a CopyDBUtils from the properties and hands it to a CopyDBEngine,
 * then reads the paging and error limits. performCopy opens one Hibernate session from the utils'
 * cached factory and begins a transaction. It then pages through the document rows, passes each
 * one to the row-level engine, and saves the rows whose hash or tag id changed. When it finishes,
 * the session and the cached factory are closed together.
 */
package com.dorroren.engine.copy;

import com.dorroren.dao.social.Document;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.message.dao.MessageStore;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.dorroren.utils.XMLConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.hibernate.Session;

/**
 * manages a query and delegates all document actions to a row-level copy engine
 * 
 */
public class CopyEngine {
	private static final MNLogger log = MNLoggerImpl.getMNLogger(CopyEngine.class);

	/**
	 * Used when "rows.per.page" is absent or does not parse as an int.
	 */
	private static final int DEFAULT_ROWS_PER_PAGE = 100;
	/**
	 * maintainHibernateSession flushes and clears only when the page count divides evenly by this,
	 * which includes page 0.
	 */
	private static final int HIB_MAINT_INTERVAL = 10000;
	
	private final CopyDBEngine ce;
	private final CopyDBUtils utils;
	private final int rowsPerPage;
	private final long maxPages;
	/**
	 * Zero, the default, disables the limit, because the error check also requires maxErrors to be
	 * positive.
	 */
	private final int maxErrors;
	
	public enum CopyResult { INVALID_INPUT, STORAGE, TOO_MANY_ERRORS, HIBERNATE, RUNTIME, GENERIC_ERROR, OK }
	
	public CopyEngine(Properties properties) {
		this(properties.getProperty("source.engine"), properties.getProperty("target.engine"), properties);
	}
	
	public CopyEngine(String sourceType, String targetType, Properties properties) {
		this.utils = new CopyDBUtils( properties );
		this.ce = new CopyDBEngine( sourceType, targetType, this.utils );
		log.info("sourceEngine=" + sourceType + " targetEngine=" + targetType);
		utils.outputProperties();
		
		// configure rows per page from properties
		this.rowsPerPage = StringUtils.stringToInt( properties.getProperty( "rows.per.page" ), DEFAULT_ROWS_PER_PAGE );
		
		// Defaults to Long.MAX_VALUE, which in practice means there is no page cap.
		this.maxPages = StringUtils.stringToLong( properties.getProperty("page.max"), Long.MAX_VALUE );
				
		//set the max errors
		this.maxErrors = StringUtils.stringToInt(properties.getProperty("errors.max"),0);
	}
	
	public CopyResult performCopy() {
		CopyResult err = CopyResult.OK;
		String badnews = "performCopy(): ";
		Session session = null;
		try {
			session = getNewHibernateSession();
			if( session == null ) {
				// The finally block below still runs, so closeHibernate is called even though no
				// session was opened.
				return CopyResult.HIBERNATE;
			}
			session.beginTransaction();

			log.info("Query() accepted query--paging chunks of " + rowsPerPage + " results");
            err = processDocumentRows(session);
		} 
		catch( RuntimeException e ) {
			err = CopyResult.RUNTIME;
			ErrorHandle.reportError( badnews + "RuntimeException\n", e );
		}
		catch( StorageException e ) {
			err = CopyResult.STORAGE;
			ErrorHandle.reportError( badnews + "StorageException for document\n", e);
		}
		finally {
			// Any result other than OK, including TOO_MANY_ERRORS, marks the close as coming from
			// a failure. The close also shuts the cached session factory through utils.close().
			closeHibernate(session, !err.equals(CopyResult.OK) );
			if( session != null && session.isOpen() ) {
				session.clear();
			}
		}
		return err;
	}

	private CopyResult processDocumentRows(Session session) throws StorageException {
		
		int page = 0;  // current page
		int documents = 0;  // number of documents we've processed
		String docName = null;  // current document name
		int totalErrors = 0; // number of docs that didn't copy over
		int startingRow = 0;  // row in the current query we're on
	    boolean earlyexit = false;

	    try {

	    	while( !earlyexit ) {
	    		maintainHibernateSession(session, page);

	    		// Pages are read by row offset: startingRow grows by rowsPerPage after each page,
	    		// for example 0, 100, 200 with the default page size.
	    		List<Document> results = MessageStore.getInstance().documents(session).getPageOfDocuments(startingRow, rowsPerPage );
    		
	    		if( results == null || results.isEmpty() ) {
	    			log.info("No more documents to process, exiting...");
	    			break;
	    		}
	    		else {
	    			log.info("Processing next " + results.size() + " rows starting at " + startingRow);
	    		}
	    		
	    		for( int row = 0; row < results.size(); row++ ) {
	    			Document d = results.get( row );
	
	    			docName = d.getHash();
	    			documents++;
	    			log.info("Processing (id="+ d.getId() +" hash="+d.getHash()+", tagID="+d.getTagID()+" ...");
	    			try {		    				
	    				// true means copyDocument rewrote the row's hash or tag id, so the row
	    				// must be persisted. A StorageException skips only this document.
	    				boolean changed = ce.copyDocument( d );
	    				if( changed ) {
	    					log.debug("SAVETODB: Processing (id="+ d.getId() +" hash="+d.getHash()+", tagID="+d.getTagID()+" ...");
	    					session.save(d);
	    				}
	    			}
	    			catch( StorageException e ) {
	    				log.error(docName + " was skipped because of failure...",e);
	    				totalErrors++;
	    				// With errors.max=3, the fourth failed document ends the run with
	    				// TOO_MANY_ERRORS. With errors.max=0, failures are only logged and
	    				// counted.
	    				if(totalErrors > this.maxErrors && this.maxErrors > 0) {
	    					log.error("Total errors allowed exceeded");
	    					return CopyResult.TOO_MANY_ERRORS;
	    				}
	    			}
	    		}
	    		
	    		startingRow += rowsPerPage;
	    		results = null;
	    		page++;
	    		
	    		// page is incremented before this test, so page.max=2 processes pages 0, 1 and 2
	    		// (three pages) before stopping.
	    		if( page > maxPages ) {
	    			log.warn("Aborting early, since " + maxPages + " was reached ...");
	    			earlyexit = true;
	    		}
	    	}
	    }
	    finally {
	    	if( log.isTraceEnabled() ) {
	    		log.trace( documents + " document(s) processed on " + page + " page(s)" );
	    	}
	    }
	    return CopyResult.OK;
	}
	
	/**
	 * Gets a new hibernate session.
	 * 
	 * @return a new hibernate session, must be closed later
	 */
	private Session getNewHibernateSession() {
		// Lets the finally block close the Hibernate resources only when opening the session
		// failed.
		boolean exception = false;
		Session session = null;
		log.debug("getNewHibernateSession()");
		try {
			session = this.utils.getCachedOrNewSessionFactory().openSession();
		}
		catch( Exception e ) {
			ErrorHandle.reportError("Error getting Session", e);
			exception = true;
		}
		finally {
			if( exception ) {
				closeHibernate( session, exception );
			}
		}
		return session;
	}
	
	private void maintainHibernateSession(Session session, int pagesProcessed) {
    	// every N pages, flush and clear the hibernate session
    	if( pagesProcessed % HIB_MAINT_INTERVAL != 0 ) {
    		return;
    	}
    	session.flush();
    	session.clear();
	}

	
	private void closeHibernate(Session session, boolean fromException) {
		// Closing the utils discards the cached SessionFactory, so a later
		// getCachedOrNewSessionFactory call builds a new one from the db.* properties.
		new HappyHibernate(session).closeHibernate(fromException);
		this.getUtils().close();
	}


	public CopyDBUtils getUtils() {
		return utils;
	}

	
	public static void main(String[] args) throws Exception {
		InputStream is = CopyEngine.class.getResourceAsStream( "/config/copy.properties" );
		
		// bootstrap 
		Properties p = new Properties();
		
		// The first argument, if given, is the path of the ASConfig XML file. It is injected
		// globally because CopyDBUtils.populateDocument reads encryption and compression defaults
		// from ASConfig.getCfg().
		File fullFilePath = new File(args.length > 0 ? args[0] : "C:\\documents and settings\\user\\desktop\\server\\web\\web-inf\\cfg\\asconfig.cfg" );
		ASConfig cfg = (ASConfig) XMLConfig.deserializeXMLFromDisk( fullFilePath );
		
		ASConfig.injectCfg( cfg );

		
		// The classpath copy.properties supplies source.engine, target.engine and the
		// source./target. prefixed engine settings read by CopyDBUtils.
		p.load(is);
		
		is.close();
		
		BasicConfigurator.configure();
		
		CopyEngine e = new CopyEngine(p);
		e.performCopy();
		
	}
	
}
