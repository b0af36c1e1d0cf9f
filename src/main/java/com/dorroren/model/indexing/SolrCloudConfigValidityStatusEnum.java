/*
 * Status values, some of which SolrCloudConfig.validateConfig reports per server.
 */
package com.dorroren.model.indexing;

public enum SolrCloudConfigValidityStatusEnum {
	valid,
	no_server_defined,
	invalid_protocol,
	invalid_hostname,
	invalid_port,
	invalid_path,
	invalid_url,
	invalid_server;
}
