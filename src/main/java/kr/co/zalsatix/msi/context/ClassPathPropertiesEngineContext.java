/*
 * Builds an engine context from a properties file, read either as a classpath resource (location
 * prefixed with classpath:) or as a file path. Values are trimmed, and blank or empty ones are
 * dropped. The resulting string map is handed to the inherited setProperties once, at the end of
 * construction.
 */
package kr.co.zalsatix.msi.context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import kr.co.zalsatix.msi.MessageException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClassPathPropertiesEngineContext extends EngineContextSupport {

	private final Log logger = LogFactory.getLog(this.getClass());
	
	private static final String DEFAULT_PROPERTIES_NAME = "message.properties";
	private static final String CLASS_PATH_SCHEME = "classpath:";
	/**
	 * Expands to classpath:/message.properties; the leading slash makes the resource name
	 * absolute, so it is looked up from the classpath root rather than from this class's package.
	 */
	private static final String DEFAULT_PROPERTIES_PATH = 
							CLASS_PATH_SCHEME + "/" + DEFAULT_PROPERTIES_NAME;
	
	public ClassPathPropertiesEngineContext() throws MessageException {
		this(null);
	}
	
	public ClassPathPropertiesEngineContext(String propertiesLocation) 
											throws MessageException {
		
		if (propertiesLocation == null) {
			logger.info("No defined properties location. " +
					"Use default location: " + DEFAULT_PROPERTIES_PATH);
			propertiesLocation = DEFAULT_PROPERTIES_PATH;
		} else {
			logger.debug("Properties location = " + propertiesLocation);
		}
		
		InputStream in = null;
		if (propertiesLocation.startsWith(CLASS_PATH_SCHEME)) {
			String classpath = propertiesLocation.substring(CLASS_PATH_SCHEME.length());
			in = getClass().getResourceAsStream(classpath);
		} else {
			// A missing file is swallowed here so it falls through to the same null check and
			// MessageException as a missing classpath resource.
			try {
				in = new FileInputStream(propertiesLocation);
			} catch (FileNotFoundException e) {}
		}
		
		if (in == null) {
			throw new MessageException("Could not load engine context from " +
										"propertie location: " + propertiesLocation);
		}

		Properties properties = new Properties();
		try {
			properties.load(in);
		}
		catch (IOException ex) {
			throw new IllegalStateException("Could not load properties from " +
					propertiesLocation, ex);
		} finally {
			// Closes the stream whether loading succeeded or failed; a close error is only logged,
			// so it cannot mask the load result.
			try {
				in.close();
			} catch (IOException e) {
				logger.warn("abnormal close stream", e);
			}
		}
		
		Map<String, String> props = new HashMap<String, String>();
		
		String key;
		String value;
		
		Iterator<Object> it = properties.keySet().iterator();
		while (it.hasNext()) {
			key = (String)it.next();
			value = properties.getProperty(key);
			if (value != null) {
				value = value.trim();
				// Example: a value of three spaces trims to empty, becomes null and its key is
				// skipped, while " tcp " is stored as "tcp".
				if ("".equals(value)) {
					value = null;
				}
			}
			if (value == null) {
				logger.trace(key + " value is null");
				continue;
			}
			
			props.put(key, value);
		}
		logger.trace(props.size() + " property loaded");
		Iterator<Map.Entry<String, String>> itMap = props.entrySet().iterator();
		while (itMap.hasNext()) {
			Map.Entry<String, String> entry = itMap.next();
			logger.trace("\t" + entry.getKey() + " = " + entry.getValue());
		}
		
		setProperties(props);
	}
}
