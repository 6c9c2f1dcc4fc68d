package kr.co.zalsatix.msi.registry;

import kr.co.zalsatix.msi.MessageException;
import kr.co.zalsatix.msi.context.MessagePerformer;

/**
 * 사용자 수신업무모듈을 조회하는 레지스트리 인터페이스 정의한다.
 */
public interface MessagePerformerRegistry {

	/**
	 * 사용자 수신업무 모듈을 클래스패스로부터 로딩하여 반환한다.
	 *
	 * @return 모듈을 반환한다.
	 * @throws MessageException 레지스트리 연동에 실패한 경우
	 */
	public MessagePerformer findMessagePerformer(String performerName) throws MessageException;
}
