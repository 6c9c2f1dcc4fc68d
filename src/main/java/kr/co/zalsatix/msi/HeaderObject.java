/*
 * Declares a named header store for messages, with lookups that return the raw value or take a
 * target type, a default value, or both.
 */
package kr.co.zalsatix.msi;

import java.io.Serializable;
import java.util.Map;

/**
 * 메시지 헤더 
 */
public interface HeaderObject extends Serializable {

	void setHeader(String name, Object value);

	Object getHeader(String name);

	<T> T getHeader(String name, Class<T> type);

	Object getHeader(String name, Object defaultValue);

	<T> T getHeader(String name, Class<T> type, T defaultValue);

	Map<String, Object> getHeaders();

	Object removeHeader(String name);
}
