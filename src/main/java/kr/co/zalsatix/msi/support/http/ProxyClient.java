/*
 * Holds one HttpClient backed by a multi-threaded connection manager for proxy use. The
 * constructor turns off retries. init sets the connection limits and starts an idle-connection
 * thread, with defaults of 200 connections and 1000 ms from engine properties. close stops the
 * thread and the manager, so it relies on init having run first.
 */
package kr.co.zalsatix.msi.support.http;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import kr.co.zalsatix.msi.MessageConstants;
import kr.co.zalsatix.msi.context.EngineContext;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.util.IdleConnectionTimeoutThread;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MSI HTTP Proxy servlet client
 * 
 *
 */
public class ProxyClient {
	protected final Log logger = LogFactory.getLog(getClass());
	
	private static final int DEFAULT_MAX_CONNECTION = 200;
	
	private static final int DEFAULT_IDLE_CONNECTION_TIMEOUT_INTERVAL = 1000;
	
	private HttpClient httpClient;
	private MultiThreadedHttpConnectionManager httpConnectionManager
		= new MultiThreadedHttpConnectionManager();
	
	private IdleConnectionTimeoutThread idleConnectionTimeoutThread;
	
	public ProxyClient() {
		// No retries are made, and a request that was already sent is not resent.
		httpConnectionManager.getParams().setParameter(
				HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(0, false));
		
		httpClient = new HttpClient(httpConnectionManager);
	}
	
	@PostConstruct
	public void init(EngineContext context) {
		logger.trace("enter init(EngineContext)");
		String proxyMaxConnection = context.getProperty(
				MessageConstants.PROXY_MAX_CONNECTION);
		
		int maxConn;
		if (proxyMaxConnection == null) {
			maxConn = DEFAULT_MAX_CONNECTION;
		} else {
			maxConn = Integer.parseInt(proxyMaxConnection);
		}
		// The same limit is used per host and in total; for example, a property value of 50 gives
		// 50 for each.
		httpConnectionManager.getParams().setMaxConnectionsPerHost(
				HostConfiguration.ANY_HOST_CONFIGURATION, maxConn);
		httpConnectionManager.getParams().setMaxTotalConnections(
				maxConn);
		logger.info("Proxy Client Max Total Connections: " + maxConn);
		
		idleConnectionTimeoutThread = new IdleConnectionTimeoutThread();
		
		String idleInterval = context.getProperty(MessageConstants.IDLE_CONNECTION_TIMEOUT_INTERVAL);
		int idle;
		if (idleInterval == null) {
			idle = DEFAULT_IDLE_CONNECTION_TIMEOUT_INTERVAL;
		} else {
			idle = Integer.parseInt(idleInterval);
		}
		idleConnectionTimeoutThread.addConnectionManager(
				httpConnectionManager);
		// The interval is in milliseconds, and the thread checks only the manager added just
		// above.
		idleConnectionTimeoutThread.setTimeoutInterval(idle);
		logger.info("Idle Connection Timeout Interval: " + idle + "(ms)");
		idleConnectionTimeoutThread.start();
	}
	
	public HttpClient getClient() {
		return this.httpClient;
	}
	
	@PreDestroy
	public void close() {
		// The idle thread is stopped before the manager it watches is shut down.
		idleConnectionTimeoutThread.shutdown();
		httpConnectionManager.shutdown();
	}
}
