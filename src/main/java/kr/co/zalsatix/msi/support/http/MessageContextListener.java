/*
 * Builds the MSI engine context when the web application starts and releases it when the
 * application stops. Properties come from a classpath file named by the propertiesLocation init
 * parameter. If that fails, they come from all servlet context init parameters. The context is
 * stored in the servlet context, where getEngineContext and the servlet read it, and it gets a
 * pooled DataSource, the attachment reference registry and optionally an evictor. When a server id
 * is configured, the server's endpoint is bound or updated in a data-source-backed location
 * registry and a ProxyClient is created. Configuration errors throw IllegalStateException, which
 * stops startup.
 */
package kr.co.zalsatix.msi.support.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.management.ReflectionException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import kr.co.zalsatix.msi.MessageConstants;
import kr.co.zalsatix.msi.MessageException;
import kr.co.zalsatix.msi.context.ClassPathPropertiesEngineContext;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.context.EngineContextSupport;
import kr.co.zalsatix.msi.registry.AttachmentReferenceRegistry;
import kr.co.zalsatix.msi.registry.AttachmentReferenceRegistryEvictor;
import kr.co.zalsatix.msi.registry.DataSourceServerLocationRegistry;
import kr.co.zalsatix.msi.registry.MessageRegistryException;
import kr.co.zalsatix.msi.registry.ServerLocation;
import kr.co.zalsatix.msi.registry.ServerLocationRegistry;
import kr.co.zalsatix.msi.support.MsiPropertyUtils;
import kr.co.zalsatix.persistence.db.ConnectionPoolManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This which will be initialized by {@link ServletContextListener} when
 * that is included in a web deployment descriptor.
 * Then, it tries to read from a classpath with a initialization parameter,
 * which has <b>propertiesLocation</b> for its name. If that file cannot find
 * in classpath, then it determines that the properties are
 * included in servlet container context, and try to get from it
 *
 */
public class MessageContextListener implements ServletContextListener {
	protected final Log logger = LogFactory.getLog(getClass());
	
	public static final String MESSAGE_PROPERTIES_PARAM_NAME
		= "propertiesLocation";
	
	private void intro() {
		logger.info("**********************************");
		logger.info("   MSI Listener Context Startup   ");
		logger.info("**********************************");
	}
	
	private void finale() {
		logger.info("**********************************");
		logger.info("   MSI Listener Context Shutdown  ");
		logger.info("**********************************");
	}
	
	@Override
	public void contextInitialized(ServletContextEvent event) {
		intro();
		
		ServletContext servletContext = event.getServletContext();
		
		EngineContext engineContext;
		
		String propertiesPath = servletContext.getInitParameter(
				MESSAGE_PROPERTIES_PARAM_NAME);
		try {
			// engine context creates from classpath properties
			engineContext = new ClassPathPropertiesEngineContext(
					propertiesPath);
		} catch (MessageException e) {
			// NOTE: if Message Properties not found in class path.
			logger.warn(
					"Could not create engine context from properties path.", e);
			
			logger.info("Instead of servlet init parameters");
			// Every init parameter is copied, including propertiesLocation itself.
			Map<String, String> properties = new HashMap<String, String>();
			// put properties from init parameter
			for (final Enumeration<String> initParameterNames
					= servletContext.getInitParameterNames();
					initParameterNames.hasMoreElements();) {
				final String name = initParameterNames.nextElement();
				final String value = servletContext.getInitParameter(name);
				logger.trace("Servlet init param: name = " + name
						+ ", value = " + value);
				properties.put(name, value);
			}
			final EngineContextSupport servletEngineContext
					= new EngineContextSupport();
			servletEngineContext.setProperties(properties);
			engineContext = servletEngineContext;
		}
		
		// set to servlet context attribute
		servletContext.setAttribute(MessageConstants.ENGINE_CONTEXT, engineContext);
		
		// create DataSource
		DataSource datasource = this.loadDataSource(servletContext);
		engineContext.setAttribute(MessageConstants.DATASOURCE, datasource);
		
		String serverId = engineContext.getProperty(MessageConstants.SERVER_ID_PROPERTY);
		String endpoint= engineContext.getProperty(MessageConstants.ENDPOINT_PROPERTY);
		// Without a server id the proxy parts below are skipped; with one, an endpoint is
		// required.
		if (serverId == null) {
			logger.info("No defined server id. Proxy servlet isn't operated");
			
		} else {
			// Stored under the header constant that DefaultHttpMessageServlet reads in its init.
			engineContext.setAttribute(MessageConstants.SERVER_ID_HEADER, serverId);
			
			if (endpoint == null) {
				throw new IllegalStateException("No defined endpoint: "
						+ "property = server.endpoint");
			}
		}
		
		// load attachment reference registry
		AttachmentReferenceRegistry attachmentReferenceRegistry
				= MsiPropertyUtils
				.getAttachmentReferenceRegistry(engineContext);
		engineContext.setAttribute(MessageConstants.ATTACHMENT_REFERENCE_REGISTRY,
				attachmentReferenceRegistry);
		
		// Attachment registry evictor start
		if (engineContext.getBooleanProperty(
				MessageConstants.ATTACHMENT_REFERENCE_REGISTRY_EVICTOR_ENABLE, false)) {
			try {
				engineContext.instantiate(AttachmentReferenceRegistryEvictor.class.getName(),
						AttachmentReferenceRegistryEvictor.class);
			} catch (ReflectionException e) {
				throw new IllegalStateException(
						"Could not create attachment reference registry"
						+ " evictor",
						e
				);
			}
		} else {
			logger.trace("Attachment Registry Evictor unloads");
		}
		
		if (serverId != null) {
			// set the server Location to repository
			
			// get server location registry type
			String serverLocationRegistryType = engineContext
					.getProperty(MessageConstants.SERVER_LOCATION_REGISTRY_TYPE);
			// -1 means the property is absent, which selects the default data-source registry; a
			// non-numeric value throws NumberFormatException.
			int type = -1;
			if (serverLocationRegistryType != null) {
				type = Integer.parseInt(serverLocationRegistryType);
			}
			
			ServerLocationRegistry serverLocationRegistry;
			switch (type) {
			// The file-based registry type stops startup with UnsupportedOperationException.
			case MessageConstants.FILE_SERVER_LOCATION_REGISTRY_TYPE:
				// if server location is xml file
				throw new UnsupportedOperationException();
				
			default:
				// if server location is database
				serverLocationRegistry = new DataSourceServerLocationRegistry(
						datasource);
				logger.info("Use data source based server location registry");
				break;
			}
			
			engineContext.setAttribute(MessageConstants.SERVER_LOCATION_REGISTRY,
					serverLocationRegistry);
			
			boolean doBind = true;
			ServerLocation location;
			try {
				location = serverLocationRegistry
						.getServerLocation(serverId);
			} catch (MessageRegistryException e) {
				throw new IllegalStateException(
						"Could not get a server location: server id = "
						+ serverId, e);
			}
			// For a known server, only the endpoint is updated, and only when it differs from the
			// configured one; for example, a stored endpoint that differs from server.endpoint is
			// overwritten and rebound. A new binding happens only when no location exists.
			if (location != null) {
				if (!location.getEndpoint().equals(endpoint)) {
					location.setEndpoint(endpoint);
					try {
						serverLocationRegistry
								.rebindServerLocation(location);
					} catch (MessageRegistryException e) {
						throw new IllegalStateException(
								"Could not rebind this server location: "
								+ "server id = " + serverId, e);
					}
				}
				
				doBind = false;
			}
			if (doBind) {
				logger.info("Binds Server Location for Server ID = "
						+ serverId);
				// create location
				location = new ServerLocation();
				location.setServerId(serverId);
				location.setEndpoint(endpoint);
				try {
					serverLocationRegistry
							.bindServerLocation(location);
				} catch (MessageRegistryException e) {
					throw new IllegalStateException(
							"Could not bind this server location: "
							+ "server id = " + serverId, e);
				}
			}
			
			// create proxy servlet client
			try {
				// Created only for configured servers; ProxyClient's init takes an EngineContext
				// and is annotated @PostConstruct.
				engineContext.instantiate(ProxyClient.class.getName(), ProxyClient.class);
			} catch (ReflectionException e) {
				throw new IllegalStateException(
						"Could not create proxy client", e);
			}
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		finale();
		
		ServletContext servletContext = event.getServletContext();
		this.releaseDataSource(servletContext);
		
		// Released after the connection pool, reading the same attribute set at startup.
		EngineContext engineContext = (EngineContext)servletContext.getAttribute(MessageConstants.ENGINE_CONTEXT);
		
		engineContext.release();
	}
	
	public static EngineContext getEngineContext(
			ServletContext servletContext) {
		return (EngineContext)servletContext.getAttribute(MessageConstants.ENGINE_CONTEXT);
	}
	
	/**
	 *  컨넥션풀관리자로부터 DataSource를 얻는다.
	 */
	protected DataSource loadDataSource(
			ServletContext servletContext) {
		try {
			// Uses the default pool; an IOException becomes IllegalStateException and stops
			// startup.
			ConnectionPoolManager cpm = ConnectionPoolManager.getInstance();
			DataSource datasource = cpm.getDataSource(
					cpm.getDefaultPoolName());
			logger.info("DataSource loaded from Connection Pool Manager");
			return datasource;
		} catch (IOException e) {
			throw new IllegalStateException(
					"Could not load Connection Pool Manager", e);
		}
	}

	protected void releaseDataSource(
			ServletContext servletContext) {
		ConnectionPoolManager cpm;
		try {
			cpm = ConnectionPoolManager.getInstance();
		} catch (IOException e) {
			throw new IllegalStateException(
					"Could not load Connection Pool Manager", e);
		}
		// forceRelease is called on the shared manager when the web application stops.
		cpm.forceRelease();
	}
}
