/*
 * Unchecked exception that takes a message and an optional cause, and holds no state beyond what
 * RuntimeException keeps.
 */
package kr.co.zalsatix.msi;

/**
 * 메시지 처리 중 발생하는 unchecked 예외
 */
public class MessageRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -1204927402710339025L;

	public MessageRuntimeException(String message) {
		super(message);
	}

	public MessageRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
