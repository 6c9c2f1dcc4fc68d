/*
 * Exception type for the registry package; as a MessageException subclass, any handler for
 * MessageException also catches it, and each constructor forwards its arguments unchanged.
 */
package kr.co.zalsatix.msi.registry;

import kr.co.zalsatix.msi.MessageException;

public class MessageRegistryException extends MessageException {
	private static final long serialVersionUID = -7921320127529373621L;

	public MessageRegistryException() {
	}

	public MessageRegistryException(String message) {
		super(message);
	}

	public MessageRegistryException(Throwable cause) {
		super(cause);
	}

	public MessageRegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
