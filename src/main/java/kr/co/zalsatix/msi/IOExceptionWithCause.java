/*
 * IOException that carries a cause via initCause; the one-argument form leaves the message null.
 */
package kr.co.zalsatix.msi;

import java.io.IOException;

/**
 *  {@link IOException} 확장 
 */
public class IOExceptionWithCause extends IOException {

	private static final long serialVersionUID = 1804639987966133238L;

	public IOExceptionWithCause(Throwable cause) {
		initCause(cause);
	}

	public IOExceptionWithCause(String msg, Throwable cause) {
		super(msg);
		initCause(cause);
	}
}
