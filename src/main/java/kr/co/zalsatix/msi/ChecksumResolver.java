/*
 * Incremental checksum: feed bytes with update, read the result with getChecksum, clear state with
 * reset.
 */
package kr.co.zalsatix.msi;

import java.io.Serializable;

public interface ChecksumResolver extends Serializable {
	void update(int b);

	void update(byte[] b, int off, int len);

	String getChecksum();

	void reset();
}
