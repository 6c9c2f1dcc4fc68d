package kr.co.zalsatix.msi.support.http;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.zalsatix.msi.Attachment;
import kr.co.zalsatix.msi.FileAttachment;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.MethodInvocationMessage;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.context.MessageContext;
import kr.co.zalsatix.msi.context.MessagePerformer;

/**
 * The business module of the tests: replies the node it ran on, the text it got, the checksum of
 * each attachment by its name, the HTTP header x-echo as HTTP_x-echo, the result of a method
 * invocation, and the file named by the header "download" as a resumable attachment. The header
 * "fault" makes it throw, "sleep" wait so many milliseconds, and "silent" leave no reply when it
 * is the listener itself.
 */
public class TestPerformer extends MessagePerformer {
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so shared by every node and test in the JVM; tests clear them before use.
	 */
	public static final BlockingQueue<String> REPLIES_SENT = new LinkedBlockingQueue<String>();
	public static final BlockingQueue<Throwable> SEND_FAILURES = new LinkedBlockingQueue<Throwable>();

	private EngineContext context;

	/**
	 * Without this call context stays null and the "server" header is null.
	 */
	@PostConstruct
	public void init(EngineContext context) {
		this.context = context;
	}

	@Override
	public void onReceived(MessageContext messageContext) {
		// With "silent" set, super.onReceived is skipped, so none of the reply steps below run.
		if (messageContext.getIn().getHeader("silent") == null)
			super.onReceived(messageContext);
	}

	@Override
	public Message onRequestReceived(Message request) throws Exception {
		String fault = request.getHeader("fault", String.class);
		if (fault != null)
			throw new IllegalStateException(fault);
		Integer sleep = request.getHeader("sleep", Integer.class);
		if (sleep != null)
			Thread.sleep(sleep);
		// Requires the servlet to put the HttpServletRequest into the message headers; without it
		// this line throws NullPointerException.
		String echo = request.getHeader("HttpServletRequest", HttpServletRequest.class).getHeader("x-echo");
		if (echo != null)
			request.getHeader("HttpServletResponse", HttpServletResponse.class).setHeader("HTTP_x-echo", echo);

		MethodInvocationMessage invocation = new MethodInvocationMessage(request);
		MethodInvocationMessage reply = new MethodInvocationMessage();
		if (invocation.getMethodName() != null) {
			// Methods are invoked statically (null target); when several share the name, each runs
			// and the last result is kept.
			for (Method method : Class.forName(invocation.getClassName()).getMethods())
				if (method.getName().equals(invocation.getMethodName()))
					reply.setResult(method.invoke(null, invocation.getMethodParameters()));
		}
		reply.setHeader("server", context != null ? context.getProperty("server.id") : null);
		reply.setHeader("text", request.getHeader("text"));
		for (Attachment attachment : request.getAttachments())
			reply.setHeader(attachment.getName(), attachment.getChecksum());
		String download = request.getHeader("download", String.class);
		if (download != null) {
			FileAttachment attachment = new FileAttachment(new File(download));
			// Resumable, so the file is fetched by a later attachment request within the message
			// session.
			attachment.setResumable(true);
			reply.addAttachment(attachment);
		}
		return reply;
	}

	@Override
	public void onReplySent(Message request, Message response) {
		REPLIES_SENT.add(request.getMessageId());
	}

	@Override
	public void onReplySendFailure(Message request, Throwable fault) {
		SEND_FAILURES.add(fault);
	}
}
