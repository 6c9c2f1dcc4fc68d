package kr.co.zalsatix.msi.protocol;

import kr.co.zalsatix.msi.MessageException;

/**
 * 해당 설정을 찾을 수 없을 때 발생되는 예외
 *
 *
 */
public class MessageProtocolNotFoundException extends MessageException {
	private static final long serialVersionUID = -7036666647663639053L;

	public MessageProtocolNotFoundException() {
		super();
	}

	public MessageProtocolNotFoundException(String message) {
		super(message);
	}
}
