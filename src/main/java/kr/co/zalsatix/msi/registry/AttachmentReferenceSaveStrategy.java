package kr.co.zalsatix.msi.registry;

import java.io.File;
import java.io.IOException;

/**
 * 실제로 전송된 파일을 디스크에 저장하는 기능을 추상화한다.
 */
public interface AttachmentReferenceSaveStrategy {
	/**
	 * root 폴더를 지정한다.
	 * @param rootDirectory root 폴더
	 */
	void setRootDirectory(File rootDirectory) throws IOException;
	
	/**
	 * root 폴더를 반환한다.
	 * @return root 폴더
	 */
	File getRootDirectory();
	
	/**
	 * root 폴더 내에 새 파일을 만든다.
	 * @return 생성된 파일
	 * @throws IOException
	 */
	File createNewFile() throws IOException;
	
	/**
	 * root 폴더 내에 hint 이름에 해당하는 새 파일을 만든다.
	 * @param hint 파일 이름 힌트
	 * @return 생성된 파일
	 * @throws IOException
	 */
	File createNewFile(String hint) throws IOException;
}
