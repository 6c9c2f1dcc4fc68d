/*
 * Reads each POST body as a message through the configured protocol and sends one of three
 * replies: file data for a resumed download, an acknowledgement of referenced uploads with their
 * stored lengths, or the listener's own reply. service builds a context that holds the request,
 * the response and the protocol, and process picks the branch from the incoming message's headers.
 * When a reply carries resumable file attachments, the request and the reply are serialized to a
 * session file named by the message id. A later attachment request with that id reads and deletes
 * the file, checks the requested paths against it, and streams those files from the requested
 * offsets.
 */
package kr.co.zalsatix.msi.support.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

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
import kr.co.zalsatix.msi.context.MessageContext;
import kr.co.zalsatix.msi.context.MessageContextSupport;
import kr.co.zalsatix.msi.context.MessageListener;
import kr.co.zalsatix.msi.protocol.MessageProtocol;
import kr.co.zalsatix.msi.registry.AttachmentReference;
import kr.co.zalsatix.msi.registry.AttachmentReferenceRegistry;
import kr.co.zalsatix.msi.registry.MessageRegistryException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 바이너리 첨부파일을 지원하는 MSI for HTTP 서버 서블릿. POST 요청만 처리한다.
 * <ul>
 * <li>첨부파일 요청 헤더가 있는 메시지를 받으면 저장된 세션을 읽고, 요청된 첨부파일을 지정된 오프셋부터 전송한다.</li>
 * <li>첨부파일 참조 헤더가 있는 메시지를 받으면 {@link AttachmentReferenceRegistry}에 등록하고
 * 첨부파일 정보와 받은 길이(오프셋)만 있는 응답 메시지를 보낸다.</li>
 * <li>그 외의 메시지를 받으면 {@link MessageListener#onReceived(MessageContext)}를 호출하고
 * {@link MessageContext#getOut()}의 메시지를 응답한다. 응답 메시지에
 * {@link Attachment#isResumable()} 조건이 true 인 첨부파일이 있으면 요청/응답 메시지를 세션 파일로 저장해 둔다.</li>
 * </ul>
 */
public class SimpleHttpMessageServlet extends HttpServlet implements
		MessageProcessor {

	private static final long serialVersionUID = -5349712826090471432L;

	/**
	 * Uses the runtime class, so subclasses log under their own name.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	private static final String GET_METHOD_RESPONSE_MESSAGE =
		"<html>" +
		"\t<body>" +
		"\t\t<h2>MSI for HTTP is only allows 'POST' method." +
		"\t</body>" +
		"</html>";

	/** 서버 고유 아이디 */
	private String serverId;
	
	/** 첨부파일 참조를 등록하는 레지스트리 */
	private AttachmentReferenceRegistry attachmentReferenceRegistry;
	
	/** 메시지를 읽고 쓰는 프로토콜 */
	private MessageProtocol messageProtocol;

	/** 서비스중에 발생되는 입출력 이벤트 핸들러 */
	private MessageListener messageListener;

	/**
	 * Holds one session file per incoming message id. It must be set before any resumable reply or
	 * attachment request, because getSessionFile resolves against it.
	 */
	private File sessionManagedDirectory;

	/**
	 * @param serverId
	 *            서버 고유 아이디
	 */
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}


	/**
	 * @param attachmentReferenceRegistry
	 *            첨부파일 참조를 등록하는 레지스트리
	 */
	public void setAttachmentReferenceRegistry(
			AttachmentReferenceRegistry attachmentReferenceRegistry) {
		this.attachmentReferenceRegistry = attachmentReferenceRegistry;
	}

	public void setMessageProtocol(MessageProtocol messageProtocol) {
		this.messageProtocol = messageProtocol;
	}


	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}
	

	public void setSessionManagedDirectory(String sessionManagedDirectory)
			throws IOException {
		
		// The path is only wrapped here; the directory is created on demand by ensureDirectory.
		this.sessionManagedDirectory = new File(sessionManagedDirectory);
	}

	/** {@inheritDoc} */
	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		// GET Method is not supported.
		String method = request.getMethod();
		// Only the exact method name "GET" is turned away; every other method goes on to message
		// processing.
		if ("GET".equals(method)) {
			response.getWriter().println(GET_METHOD_RESPONSE_MESSAGE);
			response.flushBuffer();
			return;
		}

		// process message
		MessageServletException err = null;
		try {
			// Context creation and processing share one try block so that any Throwable, including
			// runtime errors from the listener, reaches the error reply below instead of the
			// container.
			MessageContext context = createMessageContext(request, response);
			process(context);
        }
		catch (MessageServletException e) {
			err = e;
        }
		catch (Throwable t) {
			err = new MessageServletException("unexpected runtime error", t);
        }

		// send exception
		if (err != null) {
        	logger.fatal(null, err);
			// The exception object is Java-serialized into the body, so the client has to read the
			// error with an ObjectInputStream.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			ObjectOutputStream out = new ObjectOutputStream(
					new BufferedOutputStream(response.getOutputStream()));
			out.writeObject(err);
			out.flush();
		}
	}


	/**
	 * HTTP 요청/응답과 메시지 프로토콜을 담은 {@link MessageContext}를 생성한다.
	 */
	private MessageContext createMessageContext(HttpServletRequest request,
			HttpServletResponse response) throws MessageException {

		MessageContext context = new MessageContextSupport();

		// prepare variables parameter map
		context.setAttribute(MessageConstants.HTTP_SERVLET_REQUEST, request);
		context.setAttribute(MessageConstants.HTTP_SERVLET_RESPONSE, response);
		context.setMessageProtocol(messageProtocol);

		return context;
	}


	/**
	 * HTTP 요청에서 메시지를 읽고, 첨부파일 요청/첨부파일 참조/일반 메시지에 따라 응답 메시지를 보낸다.
	 * 
	 * @throws MessageServletException
	 *             메시지를 읽거나 응답 메시지를 만들 수 없으면
	 */
	public void process(MessageContext context) throws MessageServletException {
		
		// These attributes are the ones createMessageContext sets, so a direct caller of process
		// must put them into the context itself.
		HttpServletRequest request =
			context.getAttribute(MessageConstants.HTTP_SERVLET_REQUEST, HttpServletRequest.class);
		HttpServletResponse response = 
			context.getAttribute(MessageConstants.HTTP_SERVLET_RESPONSE, HttpServletResponse.class);
		MessageProtocol protocol = context.getMessageProtocol();
		
		// read message from http stream
		Message in;
        try {
	        in = protocol.readMessage(request.getInputStream(), null);
        }
        catch (IOException e) {
        	throw new MessageServletException("Message read error", e);
        }
        
        // attachment request
        Message out;
        // A resumed download. The session is read, and its file removed, before the paths are
        // checked, so each saved session serves at most one attachment request.
        if (hasAttachmentRequestHeader(in)) {
        	
        	Map<String, Object> session = getSession(in.getMessageId());
        	Message prevIn = (Message) session.get("in");
        	Message prevOut = (Message) session.get("out");

        	Throwable fault = null;
        	try {
        		// attachment request message
        		checkAttachmentPaths(in, prevOut);
        		out = getAttachmentRequestMessage(in);
        		response.setHeader("connection", "close");
        		protocol.writeMessage(out, response.getOutputStream(), messageListener);
        	} catch (MessageRegistryException e) {
        		fault = new MessageServletException("Could not create attachment request message", e);
        	} catch (IOException e) {
        		fault = e;
        	} catch (Throwable t) {
        		fault = t;
        	}
        	// The listener is given the original exchange that was paused, not the resume request,
        	// so onSent for a resumable reply arrives only here.
        	context.setIn(prevIn);
        	context.setOut(prevOut);
        	// Failures in this branch are reported to the listener and logged but not rethrown, so
        	// service writes no error body for them.
        	if (fault == null) {
        		try {
        			messageListener.onSent(context);
        		} catch (Throwable t) {
        			logger.error("Error occurs in listener.onSent()", t);
        		}
        	} else {
        		logger.error("Error occurs while response sent", fault);
        		try {
        			messageListener.onSentFail(context, fault);
        		} catch (Throwable t) {
        			logger.error("Error occurs in listener.onSentFail()", t);
        		}
        	}
        }

        // attachment reference
        else if (hasAttachmentReferenceHeader(in)) {
			try {
				out = getAttachmentReferenceMessage(in);
			} catch (MessageRegistryException e) {
				throw new MessageServletException("Could not create attachment reference message", e);
			}
			try {
	            // A null listener writes the reply without send events.
	            protocol.writeMessage(out, response.getOutputStream(), null);
            } catch (IOException e) {
            	logger.error("Message write error", e);
            }
        }
        
        // Send body message
        else {
        	context.setIn(in);
			messageListener.onReceived(context);
			Message outMessage = context.getOut();

			// 리턴 null인 경우
			if (outMessage == null) {
				response.setHeader(MessageConstants.NO_RESPONSE_HEADER, "true");
				response.setHeader("connection", "close");
			}
			else {
				// Becomes true once any attachment is resumable; it then decides between calling
				// onSent now and saving a session.
				boolean partialAttachmentSend = false;
				// 리턴 메시지에 파일이 있는 경우 처리
				if (!outMessage.isEmptyAttachments()) {
					// 서버 아이디 헤더 추가
					if (serverId != null) {
						outMessage.setHeader(MessageConstants.SERVER_ID_HEADER, serverId);
					}
					for (Iterator<Attachment> it = outMessage.getAttachments().iterator();
							it.hasNext();){
						Attachment attachment = it.next();
						// Resumable attachments are marked as references and get their canonical
						// file path. A later attachment request must send back exactly this path
						// to pass checkAttachmentPaths.
						if (attachment.isResumable()) {
							attachment.setHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, true);
							File file = attachment.getFile();
							try {
								attachment.setHeader(MessageConstants.ATTACHMENT_PATH_HEADER, file.getCanonicalPath());
								partialAttachmentSend = true;
							}
							catch (IOException e) {
								throw new MessageServletException(
										"Could not get file path: " + file, e);
							}
						}
					}
					// Runs after the first pass so that only non-resumable attachments get offset
					// 0. For example, a reply with one resumable file and one plain file marks the
					// first with a reference and a path, and gives the second offset 0.
					for (Iterator<Attachment> it = outMessage.getAttachments().iterator();
							it.hasNext();){
						Attachment attachment = it.next();
						if (attachment.getHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER) == null) {
							attachment.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, 0L);
						}
					}
				} else {
					// Without attachments the connection is closed after the reply.
					response.setHeader("connection", "close");
				}
				try {
					protocol.writeMessage(outMessage, response.getOutputStream(), messageListener);
				} catch (Throwable t) {
					logger.error("Message write error", t);
					try {
						messageListener.onSentFail(context, t);
					} catch (Throwable failure) {
						logger.error("Error occurs in listener.onSentFail()", failure);
					}
					// After a failed write no session is saved, so the client cannot resume this
					// reply.
					return;
				}
				if (!partialAttachmentSend) {
					try {
						messageListener.onSent(context);
					} catch (Throwable t) {
						logger.error("Error occurs in listener.onSent()", t);
					}
				} else {
					// The session is keyed by the incoming message id, so the client must reuse
					// that id in its attachment request.
					Map<String, Object> session = new HashMap<String, Object>();
					session.put("in", in);
					session.put("out", outMessage);
					putSession(in.getMessageId(), session);
				}
			}
        }
	}


	private void putSession(String messageId, Map<String, Object> session)
			throws MessageServletException {

		ensureDirectory();
		File sessionFile = getSessionFile(messageId);
		// Sessions that are never resumed are removed when the JVM exits.
		sessionFile.deleteOnExit();
		logger.debug("Message session is saved: " + sessionFile);
		
		ObjectOutputStream out = null;
		try {
			final int bufferSize = 8192;
			out = new ObjectOutputStream(new BufferedOutputStream(
					new FileOutputStream(sessionFile), bufferSize));
			out.writeObject(session);
			out.flush();
		} catch (IOException e) {
			throw new MessageServletException(
					"could not write session file: " + sessionFile, e);
		} finally {
			// closeQuietly also covers the case where the stream was never opened.
			IOUtils.closeQuietly(out);
		}
	}
	
	
	/**
	 * sessionManagedDirectory에 저장된 해당 Session 파일을 읽고 삭제한다.
	 */
	@SuppressWarnings("unchecked")
    private Map<String, Object> getSession(String messageId)
			throws MessageServletException {

		ensureDirectory();
		File sessionFile = getSessionFile(messageId);
		ObjectInputStream in = null;
		try {
			final int bufferSize = 8192;
			in = new ObjectInputStream(new BufferedInputStream(
					new FileInputStream(sessionFile), bufferSize));
			
			return (Map<String, Object>) in.readObject();
		} catch (ClassNotFoundException e) {
			// This is not a MessageServletException, so service reports it through its catch-all
			// branch.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new MessageServletException(
					"could not read session file: " + sessionFile, e);
		} finally {
			IOUtils.closeQuietly(in);
			// Deletion runs in finally, so the file is gone whether reading succeeded or not, and
			// a second request with the same id fails with a read error.
			FileUtils.deleteQuietly(sessionFile);
			logger.debug("Message session is removed: " + sessionFile);
		}
	}


	/**
	 * 메시지 아이디에 해당하는 세션 파일. 세션 디렉토리 밖을 가리키는 아이디는 거부한다.
	 */
	private File getSessionFile(String messageId) throws MessageServletException {
		// Compares canonical paths. For example, with directory /s and id "../x", the file
		// resolves to /x, which does not start with "/s/" and is rejected; the trailing separator
		// also rejects a sibling such as /sx.
		File sessionFile = new File(sessionManagedDirectory, messageId);
		try {
			String directoryPath = sessionManagedDirectory.getCanonicalPath() + File.separator;
			if (!sessionFile.getCanonicalPath().startsWith(directoryPath)) {
				// Thrown inside the try so that it is wrapped like any other resolution error.
				throw new IOException("invalid message id: " + messageId);
			}
		} catch (IOException e) {
			throw new MessageServletException(
					"could not resolve session file: " + sessionFile, e);
		}
		return sessionFile;
	}
	
	
	private void ensureDirectory() {
		if (!sessionManagedDirectory.exists()) {
			// The result of mkdirs is ignored; a failure shows up later as a session read or write
			// error.
			sessionManagedDirectory.mkdirs();
		}
	}


	private boolean hasAttachmentReferenceHeader(Message message) {

		for (Iterator<Attachment> it = message.getAttachments().iterator(); it
				.hasNext();) {
			Attachment attachment = it.next();
			// A missing flag counts as false; one flagged attachment is enough for the whole
			// message to be handled as a reference message.
			if (attachment.getHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, Boolean.class, false)) {
				logger.debug("hasAttachmentReferenceHeader: true");
				return true;
			}
		}
		return false;
	}


	private boolean hasAttachmentRequestHeader(Message message) {
		
		// A message-level flag; when it is absent, the message is not treated as an attachment
		// request.
		boolean ret = message.getHeader(MessageConstants.ATTACHMENT_REQUEST_HEADER, Boolean.class, false);
		
		logger.debug("hasAttachmentRequestHeader: " + ret);
		return ret;
	}

	
	/**
	 * Registers each attachment and answers with a copy that has no contents. Its offset is the
	 * current length of the registered file, and a missing file is created empty so that it
	 * reports 0. For example, a registered file that already holds 4096 bytes is answered with
	 * offset 4096.
	 */
	private Message getAttachmentReferenceMessage(Message message)
			throws MessageRegistryException {

		Message response = new DocumentMessage();

		// Starts from the configured id; each non-null reference replaces it with its own server
		// id, so the last reference wins.
		String serverId = this.serverId;
		for (Iterator<Attachment> it = message.getAttachments().iterator();
				it.hasNext();) {
			Attachment attachment = it.next();
			AttachmentReference reference =
				attachmentReferenceRegistry.putAttachmentReference(attachment);
			
			Attachment mock;
            try {
	            mock = new NoneContentsAttachment(attachment);
            }
            catch (IOException e) {
            	throw new MessageRegistryException(
            			"Could not create none attachment from " + attachment, e);
            }
			mock.setHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, true);

			// With no registered reference, the copy is sent without an offset header.
			if (reference != null) {
				serverId = reference.getServerId();
				File file = new File(reference.getReference());
				if (!file.exists()) {
					try {
	                    FileUtils.touch(file);
                    } catch (IOException e) {
	                    throw new MessageRegistryException(
	                    		"Could not touch the file: " + file);
                    }
				}
				mock.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, file.length());
				logger.trace("response setHeader("
					+ attachment.getAttachmentId() + ", " + file.length() + ")");
			}
			
			response.addAttachment(mock);
		}
		if (serverId != null) {
			response.setHeader(MessageConstants.SERVER_ID_HEADER, serverId);
		}
		return response;
	}

	
	/**
	 * 요청된 첨부파일 경로가 세션에 저장된 응답 메시지의 첨부파일 경로인지 확인한다.
	 */
	static void checkAttachmentPaths(Message request, Message previous)
			throws MessageRegistryException {

		// Collects the paths of the saved reply. A null previous reply allows no paths, so any
		// request with attachments fails, while a request with zero attachments passes.
		Set<String> paths = new HashSet<String>();
		if (previous != null) {
			for (Iterator<Attachment> it = previous.getAttachments().iterator();
					it.hasNext();) {
				String path = it.next().getHeader(MessageConstants.ATTACHMENT_PATH_HEADER, String.class);
				if (path != null) {
					paths.add(path);
				}
			}
		}
		for (Iterator<Attachment> it = request.getAttachments().iterator();
				it.hasNext();) {
			String path = it.next().getHeader(MessageConstants.ATTACHMENT_PATH_HEADER, String.class);
			if (path == null || !paths.contains(path)) {
				throw new MessageRegistryException(
						"Attachment path is not in the message session: " + path);
			}
		}
	}


	private Message getAttachmentRequestMessage(Message message)
			throws MessageRegistryException {
		
		// The incoming message is modified in place by this removal.
		message.removeHeader(MessageConstants.ATTACHMENT_REQUEST_HEADER);

		// Each requested attachment becomes a real file attachment with the same id and name. The
		// copied offset tells the protocol where to start sending; for example, a client holding
		// 1000 bytes sends offset 1000.
		Message response = new DocumentMessage();
		for (Iterator<Attachment> it = message.getAttachments().iterator();
				it.hasNext();) {
			Attachment mock = it.next();

			String path = mock.getHeader(MessageConstants.ATTACHMENT_PATH_HEADER, String.class);
			long offset = mock.getHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, Long.class);

			File file = new File(path);
			FileAttachment attachment = new FileAttachment(file, mock.getName());
			attachment.setAttachmentId(mock.getAttachmentId());
			attachment.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, offset);
			
			response.addAttachment(attachment);
		}

		return response;
	}
	
}
