/*
 * Declares an attachment that carries headers. It has an identity, file metadata, a checksum that
 * may need I/O to obtain, a resumable flag, and pluggable checksum and identifier strategies.
 */
package kr.co.zalsatix.msi;

import java.io.File;
import java.io.IOException;

/**
 * 첨부 파일 
 *
 */
public interface Attachment extends HeaderObject {

	String getAttachmentId();

	long length();

	long lastModified();

	String getName();

	File getFile();

	String getChecksum() throws IOException;

	boolean isResumable();

	void setResumable(boolean resumable);

	ChecksumResolver getChecksumResolver();

	void setChecksumResolver(ChecksumResolver checksumResolver);

	void setAttachmentIdentifierStrategy(AttachmentIdentifierStrategy strategy);
}
