/*
 * Serializable bean that describes one stored attachment through plain getters and setters and
 * checks none of its fields; its string fields start as null.
 */
package kr.co.zalsatix.msi.registry;

import java.io.Serializable;

/**
 * 첨부파일 참조 정보. reference 는 첨부파일이 저장된 실제 파일 경로이다.
 */
public class AttachmentReference implements Serializable {
	private static final long serialVersionUID = -3502948377156290931L;

	private String attachmentId;
	private String name;
	private String checksum;
	/**
	 * Starts at zero and changes only through its setter; unlike createdOn, it gets no default.
	 */
	private long lastModified;
	/**
	 * Defaults to the moment the object is constructed, in milliseconds since the epoch, and
	 * setCreatedOn overwrites it.
	 */
	private long createdOn = System.currentTimeMillis();
	private String reference;
	private String userId;
	private String serverId;

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
}
