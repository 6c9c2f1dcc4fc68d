/*
 * Stand-in for the maker's kr.co.zalsatix.persistence.db.ConnectionPoolManager,
 * whose library is not served. It reads the classpath file
 * connection-pool.properties: "default=<pool>" names the default pool and
 * "<pool>.<key>=<value>" gives commons-dbcp2's BasicDataSourceFactory keys
 * (driverClassName, url, username, password, ...) of each pool.
 */
package kr.co.zalsatix.persistence.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionPoolManager {

	private static final String CONFIGURATION = "/connection-pool.properties";

	private static final Log logger = LogFactory.getLog(ConnectionPoolManager.class);

	private static ConnectionPoolManager instance;

	private Properties properties = new Properties();
	private Map<String, BasicDataSource> pools = new HashMap<String, BasicDataSource>();

	private ConnectionPoolManager() throws IOException {
		InputStream in = ConnectionPoolManager.class.getResourceAsStream(CONFIGURATION);
		if (in == null) {
			throw new IOException("No connection pool configuration in classpath: " + CONFIGURATION);
		}
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	public static synchronized ConnectionPoolManager getInstance() throws IOException {
		if (instance == null) {
			instance = new ConnectionPoolManager();
		}
		return instance;
	}

	public String getDefaultPoolName() {
		return properties.getProperty("default");
	}

	public synchronized DataSource getDataSource(String poolName) {
		BasicDataSource dataSource = pools.get(poolName);
		if (dataSource == null) {
			String prefix = poolName + ".";
			Properties poolProperties = new Properties();
			for (String key : properties.stringPropertyNames()) {
				if (key.startsWith(prefix)) {
					poolProperties.setProperty(key.substring(prefix.length()), properties.getProperty(key));
				}
			}
			try {
				dataSource = BasicDataSourceFactory.createDataSource(poolProperties);
			} catch (Exception e) {
				throw new IllegalStateException("Could not create connection pool: " + poolName, e);
			}
			pools.put(poolName, dataSource);
		}
		return dataSource;
	}

	public void forceRelease() {
		synchronized (ConnectionPoolManager.class) {
			if (instance == this) {
				instance = null;
			}
		}
		synchronized (this) {
			for (BasicDataSource dataSource : pools.values()) {
				try {
					dataSource.close();
				} catch (Exception e) {
					logger.warn("Could not close connection pool", e);
				}
			}
			pools.clear();
		}
	}
}
