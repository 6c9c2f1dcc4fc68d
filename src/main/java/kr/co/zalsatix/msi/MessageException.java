package kr.co.zalsatix.msi;

/**
 * 메시지 처리 중 발생하는 예외. 서버에서 직렬화되어 클라이언트로 전달된다.
 */
public class MessageException extends Exception {

	private static final long serialVersionUID = 2512470281962466208L;

	public MessageException() {
		super();
	}

	public MessageException(String message) {
		super(message);
	}

	public MessageException(Throwable cause) {
		super(cause);
	}

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
