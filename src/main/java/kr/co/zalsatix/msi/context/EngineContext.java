package kr.co.zalsatix.msi.context;

import java.util.Map;

import javax.management.ReflectionException;

public interface EngineContext {

	
	/**
	 * Returns engine property for key
	 * 
	 * @param key property key
	 * @return property value
	 */
	public String getProperty(String key);
	
	/**
	 * Returns engine property for key and default value
	 * 
	 * @param key property key
	 * @param defaultValue
	 * @return property value
	 */
	public String getProperty(String key, String defaultValue);
	
	/**
	 * Returns integer property for key.
	 * 
	 * @param key configuration key
	 * @return integer property value
	 */
	public int getIntegerProperty(String key);
	
	/**
	 * Returns integer property for key and default value.
	 * 
	 * @param key configuration key
	 * @param defaultValue
	 * @return integer property value
	 */
	public int getIntegerProperty(String key, int defaultValue);
	
	/**
	 * Returns boolean property for key.
	 * 
	 * @param key configuration key
	 * @return boolean property value
	 */
	public boolean getBooleanProperty(String key);
	
	/**
	 * Returns boolean property for key and default value.
	 * 
	 * @param key configuration key
	 * @param defaultValue
	 * @return boolean property value
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue);
	
	public Map<String, String> getProperties();
	
	public boolean containsAttribute(String name);
	
	public Object getAttribute(String name);
	public <T> T getAttribute(String name, Class<T> type);
	
	public Map<String, Object> getAttributes();
	
	public void setAttribute(String name, Object value);
	public Object removeAttribute(String name);
	
	public <T> T getLoadedObject(String className, Class<T> type);
	
	public <T> T instantiate(String className, Class<T> type)
						throws ReflectionException;
	
	public <T> T instantiate(String className, Class<?>[] classes, 
								Object[] objects, Class<T> type)
									throws ReflectionException;
	
	public <T> T instantiateFromProperty(String property, Class<T> type)
						throws ReflectionException;
	
	public <T> T instantiateFromProperty(String property, 
								String defaultClassName, Class<T> type)
									throws ReflectionException;
	
	public void release();
}
