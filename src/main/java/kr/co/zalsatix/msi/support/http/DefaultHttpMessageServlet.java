/*
 * Serves non-GET HTTP requests by reading a message with a MessageProtocol and answering in one of
 * three ways. A message with the attachment-request header continues an earlier reply. A message
 * with attachment-reference headers is registered and answered with offsets. Any other message
 * goes to a listener built from engine properties. When a reply carries resumable attachments, the
 * request, reply and listener are kept in a static map keyed by message id until the client's
 * attachment request arrives, and only then are the listener's onSent or onSentFail callbacks
 * fired. Fields come in init from the engine context that MessageContextListener puts in the
 * servlet context. Any processing error is sent back as a serialized Java object with status 500.
 */
package kr.co.zalsatix.msi.support.http;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.ReflectionException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.zalsatix.msi.Attachment;
import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.FileAttachment;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.MessageConstants;
import kr.co.zalsatix.msi.MessageException;
import kr.co.zalsatix.msi.MessageProcessor;
import kr.co.zalsatix.msi.NoneContentsAttachment;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.context.MessageContext;
import kr.co.zalsatix.msi.context.MessageContextSupport;
import kr.co.zalsatix.msi.context.MessageListener;
import kr.co.zalsatix.msi.protocol.MessageProtocol;
import kr.co.zalsatix.msi.protocol.MessageProtocolNotFoundException;
import kr.co.zalsatix.msi.registry.AttachmentReference;
import kr.co.zalsatix.msi.registry.AttachmentReferenceRegistry;
import kr.co.zalsatix.msi.registry.MessageRegistryException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default MSI HTTP protocol server-side implementation
 * 
 *
 */
public class DefaultHttpMessageServlet extends HttpServlet implements
		MessageProcessor {
	private static final long serialVersionUID = 8619235250753107877L;
	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Fixed HTML page written for GET requests; every other HTTP method goes on to message
	 * processing.
	 */
	private static final String GET_METHOD_RESPONSE_MESSAGE
		= "<html>" +
				"\t<body>" +
				"\t\t<h2>MSI for HTTP is only allows 'POST' method." +
				"\t</body>" +
				"</html>";

	private EngineContext engineContext;
	private String serverId;
	private AttachmentReferenceRegistry attachmentReferenceRegistry;
	
	/**
	 * Shared by every instance of this servlet class. An entry is added only when a reply marks at
	 * least one attachment as a reference, and it is removed, so it can be used once, by the
	 * attachment request carrying the same message id.
	 */
	private static ConcurrentMap<String, Map<String, Object>> sessions
		= new ConcurrentHashMap<String, Map<String,Object>>();
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		engineContext = MessageContextListener
				.getEngineContext(config.getServletContext());
		
		// Null when no server id property is configured, because the listener sets this attribute
		// only in that case.
		serverId = (String)engineContext.getAttribute(MessageConstants.SERVER_ID_HEADER);
		
		attachmentReferenceRegistry = (AttachmentReferenceRegistry)engineContext
				.getAttribute(MessageConstants.ATTACHMENT_REFERENCE_REGISTRY);
	}
	
	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// filter 'GET' method;
		String method = request.getMethod();
		if ("GET".equals(method)) {
			response.getWriter().println(GET_METHOD_RESPONSE_MESSAGE);
			response.flushBuffer();
			return;
		}
		
		MessageServletException err = null;
		// Errors are gathered into one MessageServletException so that a single path writes them
		// to the client; Throwable is wrapped so that runtime errors are serialized too.
		try {
			// create context for current request
			MessageContext context = this.createMessageContext(request,
					response);
			// message process
			this.process(context);
		} catch (MessageServletException e) {
			err = e;
		} catch (Throwable t) {
			// catch all errors
			err = new MessageServletException("unexpected runtime error", t);
		}
		if (err != null) {
			// writes error to client
			logger.fatal(null, err);
			// The status is set before the output stream is taken so that it goes out ahead of the
			// body; the client must read the body with an ObjectInputStream.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			ObjectOutputStream out = new ObjectOutputStream(
					new BufferedOutputStream(response.getOutputStream()));
			out.writeObject(err);
			out.flush();
		}
	}
	
	private MessageContext createMessageContext(
			HttpServletRequest request, HttpServletResponse response) 
					throws MessageException {
		MessageContext context = new MessageContextSupport();
		context.setAttribute(MessageConstants.HTTP_SERVLET_REQUEST, request);
		context.setAttribute(MessageConstants.HTTP_SERVLET_RESPONSE, response);
		
		// create message protocol
		String protocolClass = request.getHeader(MessageConstants.MESSAGE_PROTOCOL_HEADER);
		// The request header takes precedence, and the engine property is only the fallback; if
		// both are missing, processing stops with MessageProtocolNotFoundException.
		if (protocolClass == null) {
			logger.debug("Request doesn't contain message protocol: header = x-message-format");
			
			// get protocol from engine context property
			protocolClass = engineContext.getProperty(MessageConstants.MESSAGE_PROTOCOL_CLASS);
			if(protocolClass == null) {
				logger.debug("No defined message protocol: property = message.protocol.class");
				// message protocol not found error
				throw new MessageProtocolNotFoundException();
			}
			logger.debug("Finds out message protocol from property: format = "
					+ protocolClass);
		} else {
			logger.debug("Finds out message protocol from HTTP request header = x-message-format: class = " + protocolClass);
		}
		MessageProtocol protocol;
		try {
			// A ReflectionException is wrapped in MessageException, which service catches and
			// returns to the client as the error object.
			protocol = engineContext.instantiate(protocolClass, MessageProtocol.class);
		} catch (ReflectionException e) {
			throw new MessageException("Could not instantiate message format: class = " + protocolClass, e);
		}
		context.setMessageProtocol(protocol);
		return context;
	}

	public void process(MessageContext context) throws MessageServletException {
		HttpServletRequest request = context.getAttribute(
				MessageConstants.HTTP_SERVLET_REQUEST, HttpServletRequest.class);
		HttpServletResponse response = context.getAttribute(
				MessageConstants.HTTP_SERVLET_RESPONSE, HttpServletResponse.class);
		MessageProtocol protocol = context.getMessageProtocol();
		
		Message in;
		try {
			in = protocol.readMessage(request.getInputStream(), null);
		} catch (IOException e) {
			throw new MessageServletException("Message read error", e);
		}
		
		Message out;
		// The message-level attachment-request header is checked before the per-attachment
		// reference headers, so a continuation is never handled as a reference query.
		if (this.hasAttachmentRequestHeader(in)) {
			// if attachment request exists
			
			// create attachment request reply
			
			// get related session
			Map<String, Object> session = sessions.remove(in.getMessageId());
			if (session == null) {
				throw new MessageServletException("No message session: message id = " + in.getMessageId());
			}
			Message prevIn = (Message)session.get("in");
			Message prevOut = (Message)session.get("out");
			MessageListener prevListener = (MessageListener)session.get("listener");
			
			Throwable fault = null;
			try {
				// Called with the new request and the original reply before any file-backed reply
				// is built from the requested paths.
				SimpleHttpMessageServlet.checkAttachmentPaths(in, prevOut);
				out = this.getAttachmentRequestMessage(in);
				response.setHeader("connection", "close");
				protocol.writeMessage(out, response.getOutputStream(),
						prevListener);
			} catch (MessageRegistryException e) {
				fault = new MessageServletException(
						"Could not create attachment request message", e);
				
			} catch (IOException e) {
				fault = e;
				
			} catch (Throwable t) {
				fault = t;
			}
			
			// The context is set back to the original exchange, so the listener is told about the
			// first request and reply, not about this attachment request.
			context.setIn(prevIn);
			context.setOut(prevOut);
			if (fault == null) {
				try {
					// This is the deferred onSent for a reply that was stored in sessions instead
					// of being notified at once.
					prevListener.onSent(context);
				} catch (Throwable t) {
					logger.error("Error occurs in listener.onSent()", t);
				}
			} else {
				logger.error("Error occurs while response sent", fault);
				try {
					prevListener.onSentFail(context, fault);
				} catch (Throwable t) {
					logger.error("Error occurs in listener.onSentFail()", t);
				}
			}
		} else if (this.hasAttachmentReferenceHeader(in)) {
			// if attachment reference exists
			
			// create attachment reference reply
			try {
				// No listener takes part here, and write failures are only logged.
				out = this.getAttachmentReferenceMessage(in);
			} catch (MessageRegistryException e) {
				throw new MessageServletException(
						"Could not create attachment reference message", e);
			}
			
			try {
				protocol.writeMessage(out, response.getOutputStream(), null);	
			} catch (IOException e) {
				logger.error("Message write error", e);
			}
		} else {
			// A new listener is built for each plain message, from the message.listener.class
			// property.
			String listenerClass = engineContext.getProperty(
					MessageConstants.MESSAGE_LISTENER_CLASS);
			if (listenerClass == null) {
				throw new MessageServletException("No defined message listener"
						+ ": property = message.listener.class");
			}
			MessageListener listener;
			try {
				listener = engineContext.instantiate(
						listenerClass, MessageListener.class);
			} catch (ReflectionException e) {
				throw new MessageServletException(
						"Could not instantiate message listener: class = "
						+ listenerClass, e);
			}

			context.setIn(in);
			// The listener gives its reply by setting context out; leaving it null means the
			// client gets the no-response header and no body.
			listener.onReceived(context);

			Message reply = context.getOut();
			if (reply == null) {
				// notify not response to client
				response.setHeader(MessageConstants.NO_RESPONSE_HEADER, "true");
				response.setHeader("connection", "close");
			} else {
				// exist reply message
				
				boolean partialAttachmentSend = false;
				if (!reply.isEmptyAttachments()) {
					// prepare partial attachment send or not
					
					if (this.serverId != null) {
						// if proxy servlet is operated
						reply.setHeader(MessageConstants.SERVER_ID_HEADER, this.serverId);
					}
					
					for (Attachment attachment : reply.getAttachments()) {
						// A resumable attachment is marked as a reference and carries its
						// canonical file path, which the client sends back later in its attachment
						// request.
						if (attachment.isResumable()) {
							attachment.setHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, true);
							
							File file = attachment.getFile();
							try {
								attachment.setHeader(MessageConstants.ATTACHMENT_PATH_HEADER,
										file.getCanonicalPath());
								partialAttachmentSend = true;
							} catch (IOException e) {
								throw new MessageServletException(
										"Could not get file path: " + file, e);
							}
						}
					}
					
					// Every attachment without a reference header gets offset 0. For example, with
					// resumable A and non-resumable B, A gets the reference flag and a path, B
					// gets offset 0, and partialAttachmentSend becomes true.
					for (Attachment attachment : reply.getAttachments()) {
						if (attachment.getHeader(
								MessageConstants.ATTACHMENT_REFERENCE_HEADER) == null) {
							attachment.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, 0L);
						}
					}
				} else {
					// message has not any attachments
					response.setHeader("connection", "close");
				}

				try {
					protocol.writeMessage(reply, response.getOutputStream(),
							listener);
				} catch (Throwable t) {
					logger.error("Message write error", t);
					try {
						listener.onSentFail(context, t);
					} catch (Throwable listenerError) {
						logger.error("Error occurs in "
								+ "listener.onSentFail()", listenerError);
					}
					// Returning here stores no session, so a failed write is never resumed.
					return;
				}
				// Without reference attachments the exchange is complete and onSent fires now;
				// otherwise the notification waits for the attachment request.
				if (!partialAttachmentSend) {
					try {
						listener.onSent(context);
					} catch (Throwable t) {
						logger.error("Error occurs in listener.onSent()", t);
					}
				} else {
					// keep the session until the attachment request arrives
					Map<String, Object> session =
							new HashMap<String, Object>();
					// The key is the incoming message id, which the later attachment request must
					// repeat.
					sessions.put(in.getMessageId(), session);
					session.put("in", in);
					session.put("out", reply);
					session.put("listener", listener);
				}
			}
		}
	}
	
	/**
	 * True as soon as any attachment has the reference header set to true; a missing header counts
	 * as false.
	 */
	private boolean hasAttachmentReferenceHeader(Message message) {
		for (Attachment attachment : message.getAttachments()) {
			if (attachment.getHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, Boolean.class,
					false)) {
				logger.debug("hasAttachmentReferenceHeader: true");
				return true;
			}
		}
		
		return false;
	}
	
	private boolean hasAttachmentRequestHeader(Message message) {
		boolean ret = message.getHeader(MessageConstants.ATTACHMENT_REQUEST_HEADER, Boolean.class,
				false);
		logger.debug("hasAttachmentRequestHeader: " + ret);
		return ret;
	}
	
	/**
	 * Each attachment is registered and answered with a content-less copy flagged as a reference.
	 * When the registry returns a reference, that file's current length is the offset; for
	 * example, a 4096-byte file gives offset 4096.
	 */
	private Message getAttachmentReferenceMessage(Message message)
			throws MessageRegistryException {
		Message response = new DocumentMessage();
		
		String serverId = this.serverId;
		for (Attachment attachment : message.getAttachments()) {
			AttachmentReference reference = this.attachmentReferenceRegistry
					.putAttachmentReference(attachment);
			
			Attachment mock;
			try {
				mock = new NoneContentsAttachment(attachment);
			} catch (IOException e) {
				throw new MessageRegistryException(
						"Could not create none attachment from "
						+ attachment, e);
			}
			mock.setHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, true);
			if (reference != null) {
				// Each non-null reference overwrites serverId, so the last one wins; without
				// references this servlet's own server id is used.
				serverId = reference.getServerId();
				File file = new File(reference.getReference());
				
				if (!file.exists()) {
					try {
						// Creating a missing file gives it length 0, so the reported offset starts
						// at 0.
						FileUtils.touch(file);
					} catch (IOException e) {
						throw new MessageRegistryException(
								"Could not touch the file: " + file);
					}
				}

				mock.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, file.length());
				logger.trace("response setHeader(" + attachment.getAttachmentId()
						+ ", " + file.length() + ")");
			}
			
			response.addAttachment(mock);
		}
		
		if (serverId != null) {
			response.setHeader(MessageConstants.SERVER_ID_HEADER, serverId);
		}
		
		return response;
	}
	
	private Message getAttachmentRequestMessage(Message message)
			throws MessageRegistryException {
		// The request header is removed from the incoming message before a new reply is built.
		message.removeHeader(MessageConstants.ATTACHMENT_REQUEST_HEADER);
		Message response = new DocumentMessage();
		
		for (Attachment mock : message.getAttachments()) {
			// Each attachment must carry both path and offset headers; the offset is copied onto a
			// file-backed attachment with the same id and name.
			String path = mock.getHeader(MessageConstants.ATTACHMENT_PATH_HEADER, String.class);
			long offset = mock.getHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, Long.class);
			File file = new File(path);
			FileAttachment attachment = new FileAttachment(file,
					mock.getName());
			attachment.setAttachmentId(mock.getAttachmentId());
			attachment.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, offset);
			
			response.addAttachment(attachment);
		}
		
		return response;
	}
}
