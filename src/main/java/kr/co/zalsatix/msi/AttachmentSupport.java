/*
 * Base attachment that creates its identifier, checksum resolver and identifier strategy lazily on
 * first read, and keeps headers through HeaderSupport. getAttachmentId asks the strategy once and
 * caches the answer. The default strategy itself calls getChecksum, so a checksum is obtained
 * before the identifier exists. The resolver and strategy setters ignore null, so a default can be
 * replaced but not cleared back to unset.
 */
package kr.co.zalsatix.msi;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public abstract class AttachmentSupport extends HeaderSupport implements
		Attachment {

	private static final long serialVersionUID = -4035550160573374396L;

	protected String attachmentId;
	protected AttachmentIdentifierStrategy strategy;
	protected ChecksumResolver checksumResolver;
	protected boolean resumable;

	public AttachmentSupport() {
	}

	public static class DefaultAttachmentIdentifierStrategy implements
			AttachmentIdentifierStrategy {
		private static final long serialVersionUID = 1623623457172358742L;

		public String getAttachmentId(Attachment attachment) throws Exception {
			// Builds a name-based UUID from name + checksum + modification time + the userId
			// header, joined as text. A missing userId contributes the text "null", and getBytes
			// uses the platform charset.
			return UUID.nameUUIDFromBytes(
					(attachment.getName() + attachment.getChecksum()
							+ attachment.lastModified() + attachment.getHeader(
							"userId", String.class)).getBytes()).toString();
		}
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getAttachmentId() {
		if (attachmentId == null)
			try {
				// Cached after the first success; on failure nothing is cached, so the next call
				// tries again, and the error is wrapped in MessageRuntimeException.
				attachmentId = getAttachmentIdentifierStrategy()
						.getAttachmentId(this);
			} catch (Exception e) {
				throw new MessageRuntimeException(
						"Could not generate attachment identifier", e);
			}
		return attachmentId;
	}

	public static Attachment getAttachmentFrom(File file) throws IOException {
		return new FileAttachment(file);
	}

	public void setChecksumResolver(ChecksumResolver checksumResolver) {
		if (checksumResolver != null)
			this.checksumResolver = checksumResolver;
	}

	public ChecksumResolver getChecksumResolver() {
		if (checksumResolver == null)
			try {
				// Created only when first needed; NoSuchAlgorithmException becomes
				// IllegalStateException because no resolver can be supplied.
				checksumResolver = new DigestChecksumResolver.SHA256ChecksumResolver();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		return checksumResolver;
	}

	public void setAttachmentIdentifierStrategy(
			AttachmentIdentifierStrategy strategy) {
		if (strategy != null)
			this.strategy = strategy;
	}

	public AttachmentIdentifierStrategy getAttachmentIdentifierStrategy() {
		if (strategy == null)
			strategy = new DefaultAttachmentIdentifierStrategy();
		return strategy;
	}

	public boolean isResumable() {
		return resumable;
	}

	public void setResumable(boolean resumable) {
		this.resumable = resumable;
	}
}
