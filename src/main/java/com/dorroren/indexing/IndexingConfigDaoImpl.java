/*
 * Builds the BasicConfig that indexing uses from the shared ASConfig, choosing the index location
 * by engine type: one URI for Lucene, the null engine and Exalead, or one URI per server for
 * SolrCloud. The configuration is cached and reloaded only on request. The index version string is
 * read once from the database info table and then shared by all instances.
 */
package com.dorroren.indexing;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.DbInfoDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.DbInfo;
import com.dorroren.cfg.model.enumerator.IndexingEngineTypeEnum;
import com.dorroren.model.indexing.ServerConfig;
import com.dorroren.model.indexing.SolrCloudConfig;
import com.dorroren.shared.indexing.BasicConfig;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.SMTPParams;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @see com.dorroren.indexing.IndexingConfigDao
 */

public class IndexingConfigDaoImpl implements IndexingConfigDao {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(IndexingConfigDaoImpl.class);
	
	/**
	 * Last ASConfig obtained; guarded by sync_object.
	 */
	private ASConfig underlying = null;
	
	private final Object sync_object = new Object();
	
	public BasicConfig getBasicConfig(IndexingEngineTypeEnum indexingEngine, boolean refresh){
		ASConfig cfg = null;
		
		synchronized(sync_object) {
			// The config is reloaded when refresh is true and also on the first call, when nothing
			// is held yet; a null result makes the method return null for every engine.
			if (underlying != null && !refresh)
				underlying = ASConfig.getCfg();
			else
				underlying = ASConfig.reloadCfg();
			if (underlying == null){
				return null;
			}
			// Takes a local copy so the lock is released before the result is built.
			cfg = underlying;
		}
		
		switch(indexingEngine){
		// Exalead leaves the switch and uses getExternalURI below; lucene and nullengine share the
		// Lucene path, and any other engine type throws IllegalStateException.
		case exalead:
			break;
		case lucene:
			return getLuceneConfig(cfg);
		case nullengine:
			return getLuceneConfig(cfg);
		case solrcloud:
			return getSolrCloudConfig(cfg);
		default:
			throw new IllegalStateException("Engine type not supported");
		}
		// exalead: use the external index URI
		URI uri = getExternalURI(cfg);
		return new BasicConfig(uri, cfg.isCompletelyDone(), cfg.isInitNotify(), cfg.isMailErrors(),
				new SMTPParams(cfg.getMailServer(), cfg.getMailTo(), cfg.getMailFrom(), cfg.getMailUser(),
						cfg.getMailPassword()),cfg.getServerID(),cfg.getStorageType());
	}

	private BasicConfig getSolrCloudConfig(ASConfig cfg) {
		List<URI> indexPathList = new ArrayList<URI>();
		SolrCloudConfig solrCloudCfg = cfg.getSolrCloudConfig();
		log.info("The solr cloud config retrieved is " + solrCloudCfg);
		// Each cluster server becomes a URI from its protocol, host, port and path, with a null
		// port passed as 0. A server whose parts form an invalid URI is logged and left out, so
		// the list can be shorter than the cluster.
		for (ServerConfig serverCfg : solrCloudCfg.getServersInCluster()){
			int portNumber = 0;
			if (serverCfg.getPortNumber() != null)
				portNumber = serverCfg.getPortNumber();
			try{
				URI serverURI = new URI(serverCfg.getProtocol(), null, serverCfg.getHostName(), portNumber,serverCfg.getPath(), null, null);
				indexPathList.add(serverURI);
			}
		catch(URISyntaxException ex){
			log.warn("Exception while adding server uri to index path", ex);
		}
			
		}
		BasicConfig basicConfig = new BasicConfig(indexPathList, cfg.isCompletelyDone(), cfg.isInitNotify(), cfg.isMailErrors(),
				new SMTPParams(cfg.getMailServer(), cfg.getMailTo(), cfg.getMailFrom(), cfg.getMailUser(),
						cfg.getMailPassword()),cfg.getServerID(),cfg.getStorageType());
		return basicConfig;
		
	}

	private BasicConfig getLuceneConfig(ASConfig cfg) {
		URI indexUri = cfg.getIndexURI();
		// A configured index URI takes priority; otherwise the local index path is turned into a
		// file: URI.
		if (indexUri == null) {
			indexUri = new File(cfg.getIndexPath()).toURI();
		}
		
		return new BasicConfig(indexUri, cfg.isCompletelyDone(), cfg.isInitNotify(), cfg.isMailErrors(),
				new SMTPParams(cfg.getMailServer(), cfg.getMailTo(), cfg.getMailFrom(), cfg.getMailUser(),
						cfg.getMailPassword()),cfg.getServerID(),cfg.getStorageType());
	}

	// Warn only once since an administrator might choose to only use Lucene
	private static final AtomicBoolean warnedUser = new AtomicBoolean();

	 
	/**
	 * Returns the configured index URI if set, otherwise one built from the index protocol, host
	 * and base port. When building it fails the result is null, and the warning is logged only
	 * once per JVM because compareAndSet succeeds a single time.
	 */
	private URI getExternalURI(ASConfig cfg) {
		String userinfo = null;
		String path = null;
		String query = null;
		String fragment = null;
		URI uri = cfg.getIndexURI();
		if(uri!=null){
			return uri;
		}
	 
		try {
			
			uri = new URI(cfg.getIndexProtocol(), userinfo, cfg.getIndexHost(),
					cfg.getIndexBasePort(), path, query, fragment);
		} catch (Exception e) {
			if (warnedUser.compareAndSet(false, true)) {
				log.warn("External(Exalead/SolrCloud) URI appears to be bad or unset. This is ok if you are using Lucene.");
				log.warn(cfg.getIndexBasePort()
						+ " "
						+ cfg.getIndexHost()
						+ " "  
						+ cfg.getIndexProtocol());
			}
		}
		return uri;
	 
	}

	/**
	 * Shared by all instances; once non-null it is never read again from the database.
	 */
	private static String luceneVersion = null;

	@SuppressWarnings("deprecation")
	public String getIndexingVersion() {
		synchronized (this) {
			if (IndexingConfigDaoImpl.luceneVersion == null) {
				
				String v = null;
				DbInfo d = null;
				try {
					DbInfoDaoImpl dao = DbManagerSpringImpl.getInstance().getDbInfoDao();
					d = dao.getGlobalByPropertyName("LuceneVersion");
					if (d != null) {
						v = d.getPropertyValue();
					}
				} catch (RetainConfigDataAccessException e) {
					ErrorHandle.reportError("getLuceneVersion", e);
				}
				// A missing row or a failed lookup gives the default "2400". A row with a null
				// value leaves the field null, so the next call queries again.
				IndexingConfigDaoImpl.luceneVersion = d == null ? "2400" : v;
			}
			return IndexingConfigDaoImpl.luceneVersion;
		}	    	
	}

}
