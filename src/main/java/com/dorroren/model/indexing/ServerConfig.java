/*
 * Holds the address of one server as a mutable bean: protocol, host, port and path, plus a name.
 * getUrl joins these into a URL string. equals and hashCode use only host and port, so the name,
 * protocol and path do not change identity in hash sets such as the cluster set of
 * SolrCloudConfig.
 */
package com.dorroren.model.indexing;

public class ServerConfig {
	
	private String serverName;
	private String hostName;
	private Integer portNumber;
	private String path;
	private String protocol;
	
	public ServerConfig() {
	}
	
	/**
	 * Leaves protocol null, so getUrl starts the URL with "://" unless setProtocol is called
	 * afterwards.
	 */
	public ServerConfig(String  serverName, String hostName, Integer portNbr, String path){
		setServerName(serverName);
		setHostName(hostName);
		setPortNumber(portNbr);
		setPath(path);
	}
	
	public ServerConfig(String  protocol, String serverName, String hostName, Integer portNbr, String path){
		setProtocol(protocol);
		setServerName(serverName);
		setHostName(hostName);
		setPortNumber(portNbr);
		setPath(path);
	}
	
	
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public Integer getPortNumber() {
		return portNumber;
	}
	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}
	public String getUrl(){
		return (getProtocol()!=null? getProtocol() : "")
				+"://"+getHostName()+":"+getPortNumber().intValue()
				+(path!=null? path:  "");
	}
	
	@Override
	public boolean equals(Object otherConfig) {
		if (otherConfig == null){
			return false;
		}
		
		ServerConfig otherServerConfig = (ServerConfig) otherConfig;
		// If this side has a null host or port, it never equals anything. Otherwise the host is
		// matched ignoring case and the port by its int value.
		if (getHostName()==null || getPortNumber()==null){
			return false;
		}
		
		if ( 
				getHostName().equalsIgnoreCase(otherServerConfig.getHostName()) 
				&& getPortNumber().intValue() == otherServerConfig.getPortNumber().intValue()){
			return true;
		} else {
			return false;
		}	
	}



	@Override
	public int hashCode() {
		// Each null part adds 0 instead of its hash.
		return (getHostName()!=null? getHostName().hashCode() : 0)+ (getPortNumber()!=null? getPortNumber().hashCode() : 0);
	}

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ServerConfig[");
				
		sb.append("Protocol:");
		sb.append(this.getProtocol());
		sb.append(",");
		sb.append("HostName:");
		sb.append(this.getHostName());
		sb.append(",");
		sb.append("Port:");
		sb.append(this.getPortNumber());
		sb.append(",");
		sb.append("Path:");
		sb.append(this.getPath());
		
		return sb.toString();
	}

}
