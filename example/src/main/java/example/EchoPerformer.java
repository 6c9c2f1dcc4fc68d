/*
 * Builds the reply for each incoming request: a text header prefixed with "echo: ", one header per
 * attachment giving its length and checksum, and a copy of each attachment marked resumable. The
 * two later callbacks only log the request id, at info level when the reply went out and at warn
 * level with the fault when it did not.
 */
package example;

import kr.co.zalsatix.msi.Attachment;
import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.FileAttachment;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.context.MessagePerformer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Replies the text it got and, for each attachment, its name, length and checksum, and carries
 * the attachments back as resumable ones.
 */
public class EchoPerformer extends MessagePerformer {
	private static final long serialVersionUID = -1829467043318216650L;

	private final Log logger = LogFactory.getLog(getClass());

	@Override
	public Message onRequestReceived(Message request) throws Exception {
		Message reply = new DocumentMessage();
		// A request without a text header still gets a reply, because string concatenation turns a
		// null into "echo: null".
		reply.setHeader("text", "echo: " + request.getHeader("text"));
		for (Attachment attachment : request.getAttachments()) {
			// Example: a 12-byte attachment named a.txt yields the header "attachment a.txt" with
			// the value "12 bytes, checksum " followed by its checksum.
			reply.setHeader("attachment " + attachment.getName(),
					attachment.length() + " bytes, checksum " + attachment.getChecksum());
			// A new attachment wraps the same file and name instead of reusing the request's
			// object, so the resumable flag is set only on the reply side.
			FileAttachment back = new FileAttachment(attachment.getFile(), attachment.getName());
			back.setResumable(true);
			reply.addAttachment(back);
		}
		return reply;
	}

	@Override
	public void onReplySent(Message request, Message response) throws Exception {
		logger.info("Reply sent: request id = " + request.getMessageId());
	}

	@Override
	public void onReplySendFailure(Message request, Throwable fault) throws Exception {
		logger.warn("Reply not sent: request id = " + request.getMessageId(), fault);
	}
}
