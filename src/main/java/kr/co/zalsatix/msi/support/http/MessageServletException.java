/*
 * Exception raised on the server side of the HTTP transport; each constructor passes its message
 * and cause unchanged to the parent exception.
 */
package kr.co.zalsatix.msi.support.http;

import kr.co.zalsatix.msi.MessageException;

/**
 * MSI HTTP protocol server-side exception class
 * 
 *
 */
public class MessageServletException extends MessageException {
	/**
	 * A fixed serial version keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 4220634012731487518L;

	public MessageServletException() {
		super();
	}

	public MessageServletException(String message) {
		super(message);
	}

	public MessageServletException(Throwable cause) {
		super(cause);
	}

	public MessageServletException(String message, Throwable cause) {
		super(message, cause);
	}

}
