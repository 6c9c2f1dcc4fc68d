/*
 * Contract for a message. It has an id, an optional correlation id and fault reason, headers from
 * HeaderObject, and a collection of attachments addressed by id.
 */
package kr.co.zalsatix.msi;

import java.util.Collection;

public interface Message extends HeaderObject {

	void setMessageId(String messageId);

	String getMessageId();

	void setCorrelationId(String correlationId);

	String getCorrelationId();

	void setFaultReason(Throwable fault);

	boolean hasFault();

	Throwable getFaultReason();

	boolean isEmptyAttachments();

	Attachment getAttachment(String id);

	Collection<String> getAttachmentIds();

	Collection<Attachment> getAttachments();

	void addAttachment(Attachment attachment);

	Attachment removeAttachment(String id);

	void clearAttachments();
}
