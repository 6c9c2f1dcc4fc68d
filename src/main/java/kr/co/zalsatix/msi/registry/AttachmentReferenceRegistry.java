package kr.co.zalsatix.msi.registry;

import java.io.File;
import java.util.Collection;

import kr.co.zalsatix.msi.Attachment;

/**
 * MSI 요청에 따라 생성/이관되는 첨부파일(들)의 정보를 관리한다.
 * <p>
 * 이 인터페이스는 첨부파일의 위치 정보 및 유지에 필요한 부가 정보를 관리하도록 인터페이스를 제공한다.
 * </p>
 */
public interface AttachmentReferenceRegistry {
	
	/**
	 * 첨부파일 레퍼런스를 유지하기 위한 루트 디렉토리를 구한다.
	 * @return 루트 디렉토리
	 */
	File getRootDirectory();
	
	/**
	 * 등록된 첨부파일 참조 객체 목록을 구한다.
	 * @return 첨부파일 참조 객체 리스트
	 */
	Collection<AttachmentReference> getAttachmentReferences() throws MessageRegistryException;

	/**
	 * 첨부파일로 첨부파일 참조 객체를 구한다.
	 * @param attachment 첨부파일
	 * @return 첨부파일 참조 객체
	 * @see {@link kr.co.zalsatix.msi.Attachment} 
	 */
	AttachmentReference getAttachmentReference(Attachment attachment) throws MessageRegistryException;
	
	/**
	 * 첨부파일의 실제 위치로 첨부파일 참조 객체를 구한다. 
	 * @param filePath 첨부파일 실제 위치
	 * @return 첨부파일 참조 객체
	 */
	AttachmentReference getAttachmentReferenceByFilePath(String filePath) throws MessageRegistryException;

	/**
	 * 첨부파일 참조 객체의 실제 위치를 변경한다. 
	 * @param fromPath 이전 경로
	 * @param toPath 변경 경로
	 */
	void moveAttachmentReferencePath(String fromPath, String toPath) throws MessageRegistryException;
 
	/**
	 * 첨부파일 참조 객체를 저장한다.
	 * @param attachement 첨부파일
	 * @return 첨부파일 참조 객체
	 */
	AttachmentReference putAttachmentReference(Attachment attachement) throws MessageRegistryException;
	
	/**
	 * 첨부파일 참조 객체를 삭제한다.
	 * @param attachmentId 첨부파일 ID
	 * @return 첨부파일 참조 객체
	 */
	AttachmentReference removeAttachmentReference(String attachmentId) throws MessageRegistryException;
	
}
