/*
 * String-keyed header map with typed and defaulted lookups. A null name reads as absent but is
 * rejected on write. Null values may be stored and then read the same as missing ones.
 */
package kr.co.zalsatix.msi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 헤더 구현체 
 *
 */
public abstract class HeaderSupport implements HeaderObject {

	private static final long serialVersionUID = 6122083418749810167L;

	private Map<String, Object> headerTable = new HashMap<String, Object>();

	public HeaderSupport() {
	}

	public HeaderSupport(HeaderObject clone) {
		// Shallow copy: the header values are shared with the source.
		headerTable.putAll(clone.getHeaders());
	}

	public Object getHeader(String name) {
		if (name == null)
			return null;
		return headerTable.get(name);
	}

	public <T> T getHeader(String name, Class<T> type) {
		if (name == null)
			return null;
		if (type == null)
			throw new NullPointerException();
		Object header = headerTable.get(name);
		// type.cast throws ClassCastException when the stored value is of another type.
		return header != null ? type.cast(header) : null;
	}

	public Object getHeader(String name, Object defaultValue) {
		Object header = getHeader(name);
		// A header stored as null also yields the default.
		return header != null ? header : defaultValue;
	}

	public <T> T getHeader(String name, Class<T> type, T defaultValue) {
		T header = getHeader(name, type);
		return header != null ? header : defaultValue;
	}

	public Map<String, Object> getHeaders() {
		return Collections.unmodifiableMap(headerTable);
	}

	public Object removeHeader(String name) {
		return headerTable.remove(name);
	}

	public void setHeader(String name, Object value) {
		if (name == null)
			throw new NullPointerException();
		headerTable.put(name, value);
	}	
}
