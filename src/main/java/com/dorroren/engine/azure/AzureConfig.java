/*
 * Keeps the Azure blob engine's connection settings as one lazily loaded, process-wide instance.
 * getCfg builds it once from the engine table rows, reloadCfg drops it so the next load reads the
 * table again, and getContainer turns the current values into a container reference.
 * testConnection goes through getCfg and getContainer to make one real request. Every static
 * accessor except testConnection synchronizes on the class, so a load and a reload cannot overlap.
 */
package com.dorroren.engine.azure;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.EngineDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.Engine;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;
import com.microsoft.azure.storage.RetryNoRetry;
import com.microsoft.azure.storage.StorageCredentialsAccountAndKey;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * Settings of the Azure blob engine, loaded from the engine table (engine id "azure", subtype "fs")
 * into the fields of the same name: storage account, its key, the container and the blob
 * endpoint (empty for https://&lt;account&gt;.blob.core.windows.net; a local emulator such as
 * azurite is http://127.0.0.1:10000/devstoreaccount1).
 */
public class AzureConfig implements StorageConfig {
	private static final MNLogger log = MNLoggerImpl.getMNLogger(AzureConfig.class);
	private static final String id = "azure";
	private static final String subType = "fs";
	/**
	 * Cached instance shared by getCfg, reloadCfg and testConnection; it is null until the first
	 * getCfg call and again right after reloadCfg.
	 */
	private static AzureConfig azureCfg = null;

	private String accountname = "";
	private String accountkey = "";
	/**
	 * These defaults stay in force for any property the engine table does not supply, and for all
	 * of them when the table cannot be read.
	 */
	private String container = "archive";
	private String endpoint = "";

	public static synchronized AzureConfig getCfg() {
		if (azureCfg == null) {
			azureCfg = loadConfigFromDB(new AzureConfig());
		}
		return azureCfg;
	}

	public static synchronized AzureConfig reloadCfg() {
		azureCfg = null;
		return getCfg();
	}

	public static synchronized void saveMap(Class<?> c, Map<String, String> request) {
		// Only the stored rows change here; the cached instance keeps its old values until
		// reloadCfg loads them again.
		StorageConfigFactory.saveMap(c, request, id, subType);
	}

	/**
	 * True when the container can be reached (and is created if missing).
	 */
	public static boolean testConnection() {
		try {
			CloudBlobContainer container = getCfg().getContainer();
			// one try: the settings page waits for the answer
			container.getServiceClient().getDefaultRequestOptions().setRetryPolicyFactory(new RetryNoRetry());
			// A missing container is created, so a successful test can leave a new container
			// behind.
			container.createIfNotExists();
			return true;
		} catch (Exception e) {
			log.trace("testConnection() failed: " + e);
			return false;
		}
	}

	private static AzureConfig loadConfigFromDB(AzureConfig cfg) {
		EngineDaoImpl dao = DbManagerSpringImpl.getInstance().getEngineDao();
		List<Engine> infoList = null;
		try {
			infoList = dao.getByEngineIdAndType(id, subType);
		} catch (RetainConfigDataAccessException ex) {
			ErrorHandle.reportError("Exception while obtaining engine types from db", ex);
		}
		// After a read failure the error is reported and the defaults are returned unchanged.
		if (infoList == null) {
			return cfg;
		}
		Field[] fields = AzureConfig.class.getDeclaredFields();
		for (Engine info : infoList) {
			for (Field field : fields) {
				// Each row is matched by exact property name against the declared String fields.
				// Rows naming no such field are ignored, and a later row for the same name
				// overwrites an earlier one.
				if (field.getName().equals(info.getPropertyName()) && field.getType().equals(String.class)) {
					try {
						field.set(cfg, info.getPropertyValue());
					} catch (IllegalAccessException e) {
						ErrorHandle.reportError("assignToField", field.getName() + " " + info.getPropertyValue() + " bad");
					}
				}
			}
		}
		return cfg;
	}

	/**
	 * The blob container these settings name (a reference; nothing is sent).
	 */
	public CloudBlobContainer getContainer() throws URISyntaxException, com.microsoft.azure.storage.StorageException {
		String base = (endpoint == null || endpoint.trim().length() == 0)
				? "https://" + accountname + ".blob.core.windows.net"
				: endpoint.trim();
		CloudBlobClient client = new CloudBlobClient(new URI(base),
				new StorageCredentialsAccountAndKey(accountname, accountkey));
		return client.getContainerReference(container);
	}

	public final synchronized void injectValues(String account, String key, String containerName, String blobEndpoint) {
		accountname = account;
		accountkey = key;
		container = containerName;
		endpoint = blobEndpoint;
	}

	@Override
	public final String toString() {
		return "AzureConfig [accountname=" + accountname + ", accountkey=" + (accountkey.length() == 0 ? "" : "********")
				+ ", container=" + container + ", endpoint=" + endpoint + "]";
	}
}
