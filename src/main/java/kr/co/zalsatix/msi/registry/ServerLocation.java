/*
 * Serializable bean pairing a server identifier with its endpoint string; both fields start null
 * and change only through their setters.
 */
package kr.co.zalsatix.msi.registry;

import java.io.Serializable;

public class ServerLocation implements Serializable {
	private static final long serialVersionUID = -101069272052658602L;
	
	private String serverId;
	private String endpoint;
	
	public String getServerId() {
		return serverId;
	}
	
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
	public String getEndpoint() {
		return endpoint;
	}
	
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}
}
