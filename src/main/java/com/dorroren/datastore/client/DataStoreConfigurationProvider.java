/*
 * Source of the small and large blob paths and the XML export flag used to set up a data store.
 */
package com.dorroren.datastore.client;

public interface DataStoreConfigurationProvider {
	String getSmallBlobPath();
	String getLargeBlobPath();
	boolean exportXML();
}
