/*
 * Supplies data-store settings from the global ASConfig. Small and large blob paths both return
 * the same archive path, and exportXML mirrors isExportXML.
 */
package com.dorroren.datastore.client;

import com.pelvidex.cfg.ASConfig;

public class ASConfigDataStoreConfigurationProvider implements DataStoreConfigurationProvider {
	
	@Override
	public boolean exportXML() {
		return ASConfig.getCfg().isExportXML();
	}

	@Override
	public String getLargeBlobPath() {
		return ASConfig.getCfg().getArchivePath();
	}

	@Override
	public String getSmallBlobPath() {
		return ASConfig.getCfg().getArchivePath();
	}
}
