/*
 * Command-line client that loads engine settings from client.properties on the classpath and
 * builds one document message. The message carries a Route header taken from the second argument,
 * a fixed text header and each remaining argument as a resumable file attachment, and it is sent
 * over HTTP to the endpoint given first. The sender and the engine context are closed in a finally
 * block, so they are released even when processing throws. Only after that is the reply read from
 * the message context and its headers and attachments printed.
 */
package example;

import java.io.File;
import java.util.Map;

import kr.co.zalsatix.msi.Attachment;
import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.FileAttachment;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.context.ClassPathPropertiesEngineContext;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.context.MessageContext;
import kr.co.zalsatix.msi.context.MessageContextSupport;
import kr.co.zalsatix.msi.protocol.DefaultMessageProtocol;
import kr.co.zalsatix.msi.support.MsiPropertyUtils;
import kr.co.zalsatix.msi.support.http.DefaultHttpMessageSender;

/**
 * Sends one message with the given files as resumable attachments and prints the reply.
 * <p>
 * Arguments: endpoint route [file ...]
 * </p>
 */
public class SendMessage {

	public static void main(String[] args) throws Exception {
		// With fewer than two arguments the program exits with status 2 before any context is
		// created.
		if (args.length < 2) {
			System.err.println("usage: SendMessage endpoint route [file ...]");
			System.exit(2);
		}
		EngineContext context = new ClassPathPropertiesEngineContext("classpath:/client.properties");
		MsiPropertyUtils.getAttachmentReferenceRegistry(context);
		context.instantiate(DefaultMessageProtocol.class.getName(), DefaultMessageProtocol.class);

		Message in = new DocumentMessage();
		in.setHeader("Route", args[1]);
		in.setHeader("text", "hello");
		// Files start at index 2, so with exactly two arguments the message goes out with no
		// attachments.
		for (int i = 2; i < args.length; i++) {
			FileAttachment attachment = new FileAttachment(new File(args[i]));
			attachment.setResumable(true);
			in.addAttachment(attachment);
		}
		MessageContext messageContext = new MessageContextSupport();
		messageContext.setMessageEndpoint(args[0]);
		messageContext.setIn(in);

		DefaultHttpMessageSender sender = new DefaultHttpMessageSender(context);
		try {
			sender.process(messageContext);
		} finally {
			sender.close();
			context.release();
		}

		Message out = messageContext.getOut();
		// When there is no reply, "No reply" is printed and main ends normally instead of failing.
		if (out == null) {
			System.out.println("No reply");
			return;
		}
		for (Map.Entry<String, Object> header : out.getHeaders().entrySet()) {
			System.out.println(header.getKey() + ": " + header.getValue());
		}
		for (Attachment attachment : out.getAttachments()) {
			System.out.println("attachment " + attachment.getName() + ": " + attachment.length() + " bytes, "
					+ attachment.getFile());
		}
	}
}
