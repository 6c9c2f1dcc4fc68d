package kr.co.zalsatix.msi.annotation;

/**
 * 관리 대상 리소스를 준비하거나 해제하지 못했을 때 발생하는 예외
 */
public class ResourceException extends RuntimeException {

	private static final long serialVersionUID = 3866214946153180871L;

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
