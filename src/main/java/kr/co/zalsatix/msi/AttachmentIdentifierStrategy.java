/*
 * Computes an identifier for an attachment; implementations may throw any exception.
 */
package kr.co.zalsatix.msi;

import java.io.Serializable;

public interface AttachmentIdentifierStrategy extends Serializable {
	String getAttachmentId(Attachment attachment) throws Exception;
}
