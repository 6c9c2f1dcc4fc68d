package kr.co.zalsatix.msi.registry;

import java.util.Collection;

/**
 * 서버 위치를 저장하는 레지스트리 인터페이스 정의한다.
 */
public interface ServerLocationRegistry {
	
	/**
	 * @return 서버의 위치 정보를 반환한다.
	 * @throws MessageRegistryException 레지스트리 연동에 실패한 경우
	 */
	public Collection<ServerLocation> getServerLocations() throws MessageRegistryException;

	/**
	 * 서버 위치를 조회한다.
	 *
	 * @param id 서버 식별자
	 * @return 서버의 상세 정보를 반환한다.
	 * @throws MessageRegistryException 레지스트리 연동에 실패한 경우
	 */
	public ServerLocation getServerLocation(String id) throws MessageRegistryException;
	
	/**
	 * 서버 위치 정보를 추가한다.
	 *
	 * @param serverLocation 서버 위치 정보
	 * @return 위치 정보 추가시 성공한 경우 true
	 * @throws MessageRegistryException 레지스트리 연동에 실패한 경우
	 */
	public boolean bindServerLocation(ServerLocation serverLocation) throws MessageRegistryException;

	/**
	 * 서버 위치 정보를 변경한다.
	 *
	 * @param serverLocation 서버 위치 정보
	 * @return 위치 정보 변경시 성공한 경우 true
	 * @throws MessageRegistryException 레지스트리 연동에 실패한 경우
	 */
	public boolean rebindServerLocation(ServerLocation serverLocation) throws MessageRegistryException;

	/**
	 * 서버 위치 정보를 삭제한다.
	 *
	 * @param id 서버 식별자
	 * @return 서버 위치 정보 삭제시 성공한 경우 true
	 * @throws MessageRegistryException 레지스트리 연동에 실패한 경우
	 */
	public boolean unbindServerLocation(String id) throws MessageRegistryException;
}
