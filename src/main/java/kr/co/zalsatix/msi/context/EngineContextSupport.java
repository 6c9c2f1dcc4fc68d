/*
 * Engine context that answers string, integer and boolean lookups from its own copy of the
 * properties. It hands object creation and lookup to a single StatefulResourceManager and passes
 * itself as the context for each instance built. The release method leaves all cleanup to that
 * manager. The attributes inherited from AttributesSupport are kept apart from these properties.
 */
package kr.co.zalsatix.msi.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.ReflectionException;

import kr.co.zalsatix.msi.annotation.StatefulResourceManager;

/**
 * 속성(properties) 맵과 {@link StatefulResourceManager}를 가진 {@link EngineContext} 구현체
 */
public class EngineContextSupport extends AttributesSupport implements EngineContext {

	private Map<String, String> properties = new HashMap<String, String>();
	private StatefulResourceManager resourceManager = new StatefulResourceManager();

	public void setProperties(Map<String, String> properties) {
		// The map is copied, so later changes to the caller's map do not reach this context.
		this.properties = new HashMap<String, String>(properties);
	}

	public Map<String, String> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	public String getProperty(String key, String defaultValue) {
		String value = properties.get(key);
		return value != null ? value : defaultValue;
	}

	public int getIntegerProperty(String key) {
		// A missing key passes null to parseInt, which throws NumberFormatException, and a value
		// that is not a number throws the same exception.
		return Integer.parseInt(getProperty(key));
	}

	public int getIntegerProperty(String key, int defaultValue) {
		String value = getProperty(key);
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	public boolean getBooleanProperty(String key) {
		// Unlike the integer form, a missing key returns false here, because parseBoolean treats
		// null and any text other than "true" (case ignored) as false.
		return Boolean.parseBoolean(getProperty(key));
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getProperty(key);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	public <T> T getLoadedObject(String className, Class<T> type) {
		return resourceManager.getLoadedObject(className, type);
	}

	public <T> T instantiate(String className, Class<T> type) throws ReflectionException {
		return resourceManager.instantiate(className, type, this);
	}

	public <T> T instantiate(String className, Class<?>[] classes, Object[] objects, Class<T> type)
			throws ReflectionException {
		return resourceManager.instantiate(className, classes, objects, type, this);
	}

	public <T> T instantiateFromProperty(String property, Class<T> type) throws ReflectionException {
		return instantiate(getProperty(property), type);
	}

	public <T> T instantiateFromProperty(String property, String defaultClassName, Class<T> type)
			throws ReflectionException {
		return instantiate(getProperty(property, defaultClassName), type);
	}

	public void release() {
		resourceManager.release();
	}
}
