/*
 * Message implementation holding headers plus attachments keyed by attachment id. Correlation id
 * and fault reason are stored as ordinary headers, so they appear in getHeaders and in copies.
 * Adding an attachment calls getAttachmentId, which for file attachments may first compute a
 * checksum.
 */
package kr.co.zalsatix.msi;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kr.co.zalsatix.util.UUIDFactory;

/**
 *  메시지 
 *
 */
public class DocumentMessage extends HeaderSupport implements Message {

	private static final long serialVersionUID = -8001428961153766633L;

	public static final String CORRELATION_ID = "CorrelationID";
	public static final String FAULT_REASON = "FaultReason";

	private String messageId;
	/**
	 * Keyed by getAttachmentId(); an attachment whose id already exists replaces the earlier
	 * entry.
	 */
	private Map<String, Attachment> attachmentTable = new HashMap<String, Attachment>();

	public DocumentMessage() {
		this(UUIDFactory.generateUUIDAsString());
	}

	public DocumentMessage(String messageId) {
		this.messageId = messageId;
	}

	public DocumentMessage(Message message) {
		super(message);
		messageId = message.getMessageId();
		for (Map.Entry<String, Object> entry : message.getHeaders().entrySet())
			setHeader(entry.getKey(), entry.getValue());
		// The same attachment objects are shared with the source message and re-keyed by their
		// current ids.
		for (Attachment attachment : message.getAttachments())
			attachmentTable.put(attachment.getAttachmentId(), attachment);
	}

	public String getCorrelationId() {
		return getHeader(CORRELATION_ID, String.class);
	}

	public void setCorrelationId(String correlationId) {
		setHeader(CORRELATION_ID, correlationId);
	}

	public boolean hasFault() {
		// True when the header exists with a non-null value of any type.
		return getHeader(FAULT_REASON) != null;
	}

	public Throwable getFaultReason() {
		return getHeader(FAULT_REASON, Throwable.class);
	}

	public void setFaultReason(Throwable fault) {
		setHeader(FAULT_REASON, fault);
	}

	public boolean isEmptyAttachments() {
		return attachmentTable.isEmpty();
	}

	public void addAttachment(Attachment attachment) {
		if (attachment == null)
			throw new NullPointerException();
		// Rejects null. For AttachmentSupport subclasses, getAttachmentId may generate the id here
		// and wrap a failure in MessageRuntimeException.
		attachmentTable.put(attachment.getAttachmentId(), attachment);
	}

	public Attachment getAttachment(String id) {
		if (id == null)
			return null;
		return attachmentTable.get(id);
	}

	public Collection<String> getAttachmentIds() {
		// Read-only views backed by the table, so later adds and removes show through.
		return Collections.unmodifiableCollection(attachmentTable.keySet());
	}

	public Collection<Attachment> getAttachments() {
		return Collections.unmodifiableCollection(attachmentTable.values());
	}

	public String getMessageId() {
		return messageId;
	}

	public Attachment removeAttachment(String id) {
		return attachmentTable.remove(id);
	}

	public void setMessageId(String messageId) {
		// Unlike the String constructor, this setter rejects null.
		if (messageId == null)
			throw new NullPointerException();
		this.messageId = messageId;
	}

	public void clearAttachments() {
		attachmentTable.clear();
	}
}
