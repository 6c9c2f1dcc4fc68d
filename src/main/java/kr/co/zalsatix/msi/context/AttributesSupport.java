/*
 * Keeps named objects in a concurrent map and exposes them through a read-only live view and a
 * typed getter.
 */
package kr.co.zalsatix.msi.context;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 이름으로 구분되는 속성 구현체. null 값을 설정하면 속성이 삭제된다.
 */
public class AttributesSupport {

	private ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public boolean containsAttribute(String name) {
		return attributes.containsKey(name);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public <T> T getAttribute(String name, Class<T> type) {
		// A missing name returns null, and a stored value of another type throws
		// ClassCastException.
		return type.cast(attributes.get(name));
	}

	public Map<String, Object> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	public void setAttribute(String name, Object value) {
		// ConcurrentHashMap rejects null values, so a null value removes the name instead of being
		// stored.
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public Object removeAttribute(String name) {
		return attributes.remove(name);
	}
}
