/*
 * Describes a search cluster as a collection name, a shard count and a set of ServerConfig
 * entries. Callers fill the set through the add methods or by replacing it. validateConfig then
 * checks each named server and reports only the failures, keyed by server name. Because the set
 * relies on ServerConfig equality, adding a server with the same host string and port as one
 * already held leaves the set unchanged.
 */
package com.dorroren.model.indexing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Configuration template for a search index. This class provides a condensed
 * version of a Solr cloud configuration, including the collection name, the
 * number of shards and the servers in the cluster.
 * 
 * 
 */
public class SolrCloudConfig {
	
	/**
	 * Inclusive bounds used by validateConfig, so a port of 0 or 9901 is reported as invalid_port.
	 */
	public static final int MIN_PORT_NBR = 1;
	public static final int MAX_PORT_NBR = 9900;

	private String cloudName;
	private Set<ServerConfig> serversInCluster = new HashSet<ServerConfig>();
	private int numNodes;
	
	
	public void addServerToClusterList(ServerConfig config){
		if (config == null){
			return;
		}
		serversInCluster.add(config);
	}
	
	/**
	 * Returns without adding when host or port is null. The protocol is set after construction
	 * because the four-argument constructor leaves it null.
	 */
	public void addServerToClusterList(String serverName, String  hostName, Integer portNbr, String path, String protocol){
		if (hostName == null || portNbr ==null){
			return;
		}
		
		ServerConfig serverConfig = new ServerConfig(serverName, hostName, portNbr, path);
		serverConfig.setProtocol(protocol);
	
		serversInCluster.add(serverConfig);
	}

	public int getNumOfShards() {
		return numNodes;
	}

	/**
	 * Sets the shard count that getNumOfShards() returns.
	 */
	public void getNumOfShards(int numShards) {
		this.numNodes = numShards;
		
	}

	public String getCollectionName() {
		return cloudName;
	}
	public void setCollectionName(String cloudName) {
		this.cloudName = cloudName;
	}

	public Set<ServerConfig> getServersInCluster() {
		return serversInCluster;
	}
	public void setServersInCluster(Set<ServerConfig> serversInCluster) {
		this.serversInCluster = serversInCluster;
	}
	
	public void addServerInCluster(ServerConfig serverConfig){
		if (serverConfig == null){
			return ;
		}
		
		// Recreates the set if setServersInCluster was given null, so adding still works.
		if (this.serversInCluster==null){
			this.serversInCluster = new HashSet<ServerConfig>();
		}
		this.serversInCluster.add(serverConfig);
	}


	/**
	 * Returns a map holding only "ALL" -> no_server_defined when the config or its set is missing
	 * or empty. Otherwise it returns null when no listed server fails.
	 */
	public static Map<String, SolrCloudConfigValidityStatusEnum> validateConfig(SolrCloudConfig solrCloudConfig) {		

		Map<String, SolrCloudConfigValidityStatusEnum> validationMap = null;
		if (solrCloudConfig == null || solrCloudConfig.getServersInCluster() ==null || solrCloudConfig.getServersInCluster().isEmpty()){
			validationMap = new HashMap<String, SolrCloudConfigValidityStatusEnum>(); 
			validationMap.put("ALL", SolrCloudConfigValidityStatusEnum.no_server_defined);
			return validationMap;
		}
		for (ServerConfig serverConfig: solrCloudConfig.getServersInCluster()) {
			SolrCloudConfigValidityStatusEnum serverStatusEnum = null;

			// Entries without a server name have no key to report under, so they are skipped.
			if (serverConfig == null || serverConfig.getServerName()==null ){
				continue;
			}
			
			// no host
			if (serverConfig.getHostName()==null ){
				// Checks run in order and the first failure wins. For example, an empty host with
				// port 0 reports only invalid_hostname.
				serverStatusEnum = SolrCloudConfigValidityStatusEnum.no_server_defined; 
			// invalid host
			} else if (serverConfig.getHostName().length() <= 0){
				serverStatusEnum = SolrCloudConfigValidityStatusEnum.invalid_hostname; 
			// invalid port
			} else if (serverConfig.getPortNumber()==null	|| serverConfig.getPortNumber() < MIN_PORT_NBR || serverConfig.getPortNumber() > MAX_PORT_NBR ){
				serverStatusEnum = SolrCloudConfigValidityStatusEnum.invalid_port;
			// invalid protocol
			} else if (! ("http".equals(serverConfig.getProtocol()) ||  "https".equals(serverConfig.getProtocol()))){
				// The protocol must be exactly lower-case http or https, so null or "HTTP" fails.
				serverStatusEnum = SolrCloudConfigValidityStatusEnum.invalid_protocol;
			}
			
			// if no invalid status was found, the server is taken as valid; the path is not tested
			
			if (serverStatusEnum !=null){
				if (validationMap==null){
					validationMap = new HashMap<String, SolrCloudConfigValidityStatusEnum>(); 
				}
				// Two servers with the same name share one key, so the later one's status replaces
				// the earlier one.
				validationMap.put(serverConfig.getServerName(), serverStatusEnum);
			}
		}
		return validationMap;
	}
	
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SolrCloudConfig[");
				
		sb.append("CollectionName:");
		sb.append(this.getCollectionName());
		sb.append(",");
		sb.append("numNodes:");
		sb.append(this.getNumOfShards());
		sb.append(",");
		sb.append("NodesInCluster:");
		// Prints "null" instead of failing when the set was replaced by null.
		if (this.getServersInCluster()!=null) {
			sb.append(this.getServersInCluster().toString());		
		} else {
			sb.append("null");
		}
		return sb.toString();
	}
	
}
