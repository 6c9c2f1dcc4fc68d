/*
 * Attachment that holds only metadata fields, copied from another attachment or set one at a time,
 * with no file behind it.
 */
package kr.co.zalsatix.msi;

import java.io.File;
import java.io.IOException;

/**
 * 내용(파일) 없이 메타 정보만 가진 첨부 파일
 *
 */
public class NoneContentsAttachment extends AttachmentSupport {

	private static final long serialVersionUID = 5316296260419735620L;

	private String name;
	private long length;
	private long lastModified;
	private String checksum;

	public NoneContentsAttachment() {
	}

	/**
	 * Copies the id, name, length, last-modified time and checksum from the source, and lets an
	 * IOException from reading the source propagate to the caller.
	 */
	public NoneContentsAttachment(Attachment attachment) throws IOException {
		setAttachmentId(attachment.getAttachmentId());
		name = attachment.getName();
		length = attachment.length();
		lastModified = attachment.lastModified();
		checksum = attachment.getChecksum();
	}

	/**
	 * Always returns null, so a caller that needs the contents cannot use this kind of attachment.
	 */
	public File getFile() {
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long length() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long lastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
}
