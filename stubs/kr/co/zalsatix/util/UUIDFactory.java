/*
 * Stand-in for the maker's kr.co.zalsatix.util.UUIDFactory, whose library is
 * not served: it generates identifiers with java.util.UUID.
 */
package kr.co.zalsatix.util;

import java.util.UUID;

public abstract class UUIDFactory {

	public static String generateUUIDAsString() {
		return UUID.randomUUID().toString();
	}
}
