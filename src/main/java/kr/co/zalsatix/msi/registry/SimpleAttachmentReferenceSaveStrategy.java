/*
 * Creates uniquely named files inside a root directory, which is created on demand when it is set.
 */
package kr.co.zalsatix.msi.registry;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 루트 폴더에 고유한 이름의 새 파일을 만드는 기본 저장 전략
 */
public class SimpleAttachmentReferenceSaveStrategy implements AttachmentReferenceSaveStrategy {

	private static final String DEFAULT_HINT = "attachment";

	private File rootDirectory;

	public void setRootDirectory(File rootDirectory) throws IOException {
		// If the directory cannot be created, forceMkdir throws and the previous root is kept.
		FileUtils.forceMkdir(rootDirectory);
		this.rootDirectory = rootDirectory;
	}

	public File getRootDirectory() {
		return rootDirectory;
	}

	public File createNewFile() throws IOException {
		return createNewFile(DEFAULT_HINT);
	}

	public File createNewFile(String hint) throws IOException {
		// Example: the hint "attachment" gives a name made of "attachment-", generated digits and
		// ".dat". If no root was set, createTempFile uses the system temporary directory instead.
		return File.createTempFile(hint + "-", ".dat", rootDirectory);
	}
}
