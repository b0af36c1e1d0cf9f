package com.dorroren.engine.copy;

import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.engine.RetainDBStorageEngine;
import com.dorroren.engine.StorageEngine;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.engine.amazons3.As3Config;
import com.dorroren.engine.caringo.CaringoConfig;
import com.dorroren.engine.centera.CTConfig;
import com.dorroren.engine.hcap.HcapConfig;
import com.dorroren.engine.standard.RetainDBHybridEngine;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.hibernate.SessionFactory;

/**
 * manages competing properties sources
 * 
 */
public class CopyDBUtils {

	private static final MNLogger log = MNLoggerImpl.getMNLogger( CopyDBUtils.class );

	private final Properties properties;
	
	/**
	 * the session factory is cached in this object
	 */
	private SessionFactory sf;
	
	/**
	 * Closes session factory if in use
	 */
	public void close() {
		// Calling close() twice is harmless; after it, the next getCachedOrNewSessionFactory()
		// builds a new factory.
		if (sf != null) {
			sf.close();
			sf = null;
		}
	}
	
	/**
	 * basic constructor to inject properties
	 * @param properties
	 */
	public CopyDBUtils(Properties properties) {
		this.properties = properties;
	}
	
	/**
	 * convenience function to close stream automatically
	 * @param is
	 */
	public CopyDBUtils(InputStream is) throws IOException{
		this.properties = new Properties();
		// The stream is closed even when load() throws, and the caller must not reuse it.
		try {
		    properties.load( is );
		}
		finally {
		    StreamUtils.close( is );
		}
	}
	
	/**
     * creates and returns a new StorageEngine, based on a storage engine type name string
     * 
     * @param engineType common names for the storage engine types
     * @param source true for the source engine, false for the target engine
     * @return a new storage engine instance
     */
    public StorageEngine getNewStorageEngine( String engineType, boolean source ) {
    	log.info("GetStorageEngine: " + engineType + " source=" + source);
    	// Reads "source.standard.bypasspartitions" or "target.standard.bypasspartitions"; only the
    	// exact value "1" turns the bypass on, and anything else or a missing key leaves it off.
    	boolean bypassPartitions = this.getPropertyValue( "standard.bypasspartitions", "0", source).equals("1");
    	String alternatePath = null;
    	if (bypassPartitions) {
    		alternatePath = this.getPropertyValue("standard.archivepath", null, source);
    		// An empty archive path counts as unset, so the engine comes from the factory as if
    		// the bypass were off.
    		if (StringUtils.isEmpty(alternatePath)) {
    			alternatePath = null;
    		}
    		log.info("AlternatePath: " + alternatePath);
    	}
		if(alternatePath == null) {
			return StorageEngineFactory.getEngine( engineType );
		}
		else {
			// Only standard and netapp wrap the alternate path in a hybrid engine; other types
			// ignore the bypass settings.
			if ("standard".equals(engineType) || "netapp".equals(engineType)) {
				return new RetainDBHybridEngine( alternatePath, new RetainDBStorageEngine());
			}
			else {
				return StorageEngineFactory.getEngine (engineType);
			}
		}
    }
    
    /**
     * gets the value for the property, returns default value if not found or property wasn't set
     * 
	 * @param propertyName - name of property, excluding default or "source|target" prefix
	 * @param defaultValue - value to set if the property hasn't been set previously
	 * @return the value that was pulled
	 */
	public String getPropertyValue( String propertyName, String defaultValue ) {
		return properties.getProperty( propertyName, defaultValue );
	}
	
	/**
     * gets the value for the property under the "source." or "target." prefix
     * 
	 * @param propertyName - name of property, excluding default or "source|target" prefix
	 * @param defaultValue - value to set if the property hasn't been set previously
	 * @param source - true for the "source." prefix, false for the "target." prefix
	 * @return the value that was pulled
	 */
	private String getPropertyValue( String propertyName, String defaultValue, boolean source ) {
		// The side prefix is prepended to the name, e.g. ("hcap.port", null, false) reads
		// "target.hcap.port".
		return properties.getProperty( (source ?"source.":"target.") + propertyName, defaultValue );
	}
	
	/**
	 * returns a session factory to use
	 * 
	 * if the cached factory has already been set, then the cached value
	 * will be returned. otherwise, a new session factory will
	 * be created from the db.* properties, cached, and then returned. 
	 * 
	 * the cached factory is kept until close() is called.
	 * 
	 * @return the cached or newly created session factory
	 * @throws RetainMessageDataAccessException
	 */
	public SessionFactory getCachedOrNewSessionFactory() throws RetainMessageDataAccessException {
		if( sf != null ) {
			return sf;
		}
		else {
			String DBDriver = properties.getProperty( "db.driver" );
			String DBURL = properties.getProperty( "db.url" );
			String DBUser = properties.getProperty( "db.user" );
			String DBPass = properties.getProperty( "db.pass" );
			// The password is never written to the log.
			log.info("GetSessionFactory: (these values will be ignored if cached SessionFactory already exists): " + DBDriver + " " + DBURL + " " + DBUser + " ********");
			// The factory stays cached until close(), so later calls ignore any changed db.*
			// properties.
			sf = HibernateUtil.getSessionFactory(DBDriver, DBURL, DBUser, DBPass,null,false);
			return sf;
		}
	}
    
	/**
	 * Builds a storage config for one side from its "source." or "target." keys; unknown type
	 * names fall through to a standard ASConfig.
	 */
	public StorageConfig getNewStorageConfig( String engineType, boolean source ) {
		log.info("GetNewStorageConfig: " + engineType + " source=" + source);
		if( "livelink".equals( engineType )) {
			// livelink is rejected rather than given a standard config.
			throw new IllegalArgumentException("We don't handle this currently");
		}
		if( "centera".equals( engineType )) {
			CTConfig ct = new CTConfig();
			ct.server = this.getPropertyValue( "centera.server", null, source );
			ct.peaPath = this.getPropertyValue("centera.peapath", null, source);
			ct.authMethod = 1;
			return ct;
		}
		if( "amazon".equals( engineType ) ) {
			As3Config as = new As3Config();
			String accessKey = this.getPropertyValue("amazon.accesskey", null, source);
			String secret = this.getPropertyValue("amazon.secret", null, source);
			String domain = this.getPropertyValue("amazon.customerdomain",null, source);
			as.injectValues(accessKey, secret, domain);
			return as;
		}
		if( "hitachi".equals( engineType)) {
			HcapConfig hc = new HcapConfig();
			String server = this.getPropertyValue("hcap.server",null,source);
			// 80 is the fallback passed to stringToInt when the port is missing.
			int port = StringUtils.stringToInt(this.getPropertyValue("hcap.port",null,source),80);
			String basepath = this.getPropertyValue("hcap.basepath",null,source);
			hc.injectValues(server, port, basepath);
			return hc;			
		}
        if( "caringo".equals( engineType )) {
            CaringoConfig c = new CaringoConfig();
            String server = this.getPropertyValue("caringo.server", null, source);
            int port= StringUtils.stringToInt(this.getPropertyValue("caringo.port",null,source),80);
            // 3 is the fallback passed to stringToInt when the replica count is missing.
            int replicas=StringUtils.stringToInt(this.getPropertyValue("caringo.replicas",null,source), 3);
            c.injectValues(server, port, replicas);
            return c;
        }
        /**
         * all other engine types, like standard and netapp, use ASConfig
         * 
         * keys we pull our details from, as the base: standard.basepath, standard.archivepath
         */
		ASConfig c = new ASConfig();
		// Standard engines get fixed hashing, compression and encryption settings here; only the
		// paths come from properties.
		c.setExportXML(false);
		c.setBasePath( getPropertyValue("standard.basepath", null, source) );
		c.setDocIDHashMethod( "SHA-1" );
		c.setCompressionMethod( "gzip" );
		c.setEncryptionMethod( "none" );
		c.setChildLockedToBase(false);
		c.setArchivePath( getPropertyValue("standard.archivepath", null, source) );
		c.setInitDone( true );
		c.setInitConfDB( true );
		
		// and we add the database credentials
		c.setDBDriver( getPropertyValue("db.driver", null) );
		c.setDBURL( getPropertyValue("db.url", null) );
		c.setDBUser( getPropertyValue("db.user", null) );
		c.setDBPass( getPropertyValue("db.pass", null) );

		return c;
	}

	
	/**
	 * Encapsulates logic for dealing with any unpopulated data in the ASDoc object,
	 * filling it from the document meta properties or the configuration.
	 */
	public void populateDocument( ASDoc asDoc ) {
		// Now set the document properties!
		String temp = null;
		Properties meta = asDoc.getMeta();
		if( meta == null ) {
			asDoc.setMeta( new Properties() );
			meta = asDoc.getMeta();
		}
		// Always overwritten, whatever the document's metadata held.
		meta.setProperty("instanceExists", "false");
		// This goes through the unprefixed lookup, so the key read is literally
		// "target.retention.days", the same for every document; it always replaces any existing
		// expireDays.
		int days = StringUtils.stringToInt(getPropertyValue("target.retention.days", null),0);
		meta.setProperty("expireDays", ""+days);
		// filesize and compressedSize are read as int, with 0 as the fallback, which leaves the
		// document's own size unchanged.
		int size = StringUtils.stringToInt(meta.getProperty("filesize"),0);
		// The metadata size is copied only when the document has no size of its own (below 1), so
		// an existing positive size wins.
		if( size > 0 && asDoc.getSize() < 1 ) {
			asDoc.setSize(size);
		}
		size = StringUtils.stringToInt(meta.getProperty("compressedSize"),0);
		if( size > 0 && asDoc.getCompressedSize() < 1 ) {
			asDoc.setCompressedSize(size);
		}

		
		temp = asDoc.getFileName();
		if( StringUtils.isEmpty(temp) ) {
			asDoc.setFileName( meta.getProperty("filename") );
		}
		
		temp = asDoc.getArchiver();
		if( StringUtils.isEmpty(temp) ) {
			asDoc.setArchiver( meta.getProperty("archiver") );
		}
		
		temp = asDoc.getArchiverID();
		if( StringUtils.isEmpty(temp)  ) {
			asDoc.setArchiverID( meta.getProperty("archiverID"));
		}
		
		temp = asDoc.getCategory();
		if( StringUtils.isEmpty(temp)  ) {
			asDoc.setCategory( meta.getProperty("categories") );
		}
		
		temp = asDoc.getDirPath();
		if( StringUtils.isEmpty(temp)  ) {
			// Never left null: a missing dirPath becomes the empty string.
			asDoc.setDirPath( meta.getProperty("dirPath") != null ? meta.getProperty("dirPath") : "" );
		}
		
		// These fallbacks come from the global config, not from an ASConfig built by
		// getNewStorageConfig.
		ASConfig cfg = ASConfig.getCfg();
		temp = asDoc.getEncryptionMethod();
		if( StringUtils.isEmpty(temp)  ) {
			asDoc.setEncryptionMethod( cfg.getEncryptionMethod() );
		}
		
		temp = asDoc.getCompressionMethod();
		if( StringUtils.isEmpty(temp)  ) {
			asDoc.setCompressionMethod( cfg.getCompressionMethod() );
		}
		
		temp = asDoc.getServerName();
		if( StringUtils.isEmpty(temp)  ) {
			asDoc.setServerName( "" + meta.getProperty("serverName") );
		}
				
		temp = asDoc.getCreator();
		if( StringUtils.isEmpty(temp)  ) {
			asDoc.setCreator( "" + meta.getProperty("ownerId") );
		}
		
		temp = asDoc.getVolume();
		if( StringUtils.isEmpty(temp)  ) {
			asDoc.setVolume( "" + meta.getProperty("volName"));
		}
		
		
		// Always overwritten, even when the document already carries a value.
		asDoc.setZid("noZID");  
	}

	public void outputProperties() {
		log.info("Properties\r\n" );
		if( properties != null ) {
			Set<Object> keySet = properties.keySet();
			Iterator<Object> it = keySet.iterator();
			while( it.hasNext() ) {
				String key = it.next().toString();
				String value = properties.getProperty(key);
				// keep passwords and secrets out of the log
				if( key.contains("pass") || key.contains("secret") ) {
					value = "********";
				}
				log.info( "key=" + key +" |...| value=" + value );
			}
		}
		else {
			log.fatal("Properties object is null");
		}
		
	}
	
}
