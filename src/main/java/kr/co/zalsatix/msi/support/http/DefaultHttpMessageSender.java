/*
 * Sends a MessageContext's request message to its endpoint by HTTP POST on a fixed thread pool,
 * through one shared pooled HttpClient, and fills in the reply. asyncProcess wraps a
 * MessageContextTask in an HttpMethodFutureTask and submits it; process waits on that future and
 * rethrows its failure. A task may make up to three POSTs in order: one carrying resumable
 * attachments to learn their offsets, the main exchange, and a follow-up fetching reply
 * attachments that arrived as references. The request body is written from whatever message the
 * context currently holds as "in", so the task swaps that message before a side request and
 * restores it afterward. When the future completes, the task is closed and an optional
 * MessageListener attribute is told the outcome.
 */
package kr.co.zalsatix.msi.support.http;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.zalsatix.msi.Attachment;
import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.MessageConstants;
import kr.co.zalsatix.msi.MessageException;
import kr.co.zalsatix.msi.MessageProcessor;
import kr.co.zalsatix.msi.NoneContentsAttachment;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.context.MessageContext;
import kr.co.zalsatix.msi.context.MessageListener;
import kr.co.zalsatix.msi.protocol.DefaultMessageProtocol;
import kr.co.zalsatix.msi.protocol.MessageObjectInputStream;
import kr.co.zalsatix.msi.protocol.MessageProtocol;
import kr.co.zalsatix.msi.registry.AttachmentReference;
import kr.co.zalsatix.msi.registry.AttachmentReferenceRegistry;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultHttpMessageSender implements MessageProcessor {
	private final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Marks message headers that cross over as HTTP headers with the prefix removed. For example,
	 * a header "HTTP_X-Trace" is sent as the HTTP header "X-Trace".
	 */
	private static final String HTTP_REQUEST_HEADER_PREFIX = "HTTP_";

	private EngineContext engineContext;

	private HttpClient httpClient;

	private MultiThreadedHttpConnectionManager multiThreadedHttpConnectionManager;

	private ExecutorService executor;

	/**
	 * volatile so a close() on one thread sees a flag set by another; the flag makes repeated
	 * close() calls do nothing.
	 */
	private volatile boolean shutdown;
	
	/**
	 * Zero retries, with requestSentRetryEnabled false, so HttpClient never resends a failed POST.
	 * One instance is shared by every method.
	 */
	private static final HttpMethodRetryHandler noRetryHandler =
		new DefaultHttpMethodRetryHandler(0, false);	

	/**
	 * The thread pool and connection manager are created here and released only by close().
	 */
	public DefaultHttpMessageSender(EngineContext engineContext) throws IOException {
		this.engineContext = engineContext;

		int maxThreads = engineContext.getIntegerProperty(MessageConstants.MAX_THREADS, MessageConstants.DEFAULT_MAX_THREADS);

		// Threads are named sender-thread-1, sender-thread-2 and so on. They are forced to be
		// non-daemon with normal priority, so unfinished sends keep the JVM alive until close().
		executor = Executors.newFixedThreadPool(maxThreads, new ThreadFactory() {
					SecurityManager s = System.getSecurityManager();
					// The thread group comes from the security manager when one is installed,
					// otherwise from the constructing thread.
					ThreadGroup group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
					final AtomicInteger threadNumber = new AtomicInteger(1);
					final String namePrefix = "sender-thread-";

					public Thread newThread(Runnable r) {
						// A stack size of 0 requests the JVM default.
						Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
						if (t.isDaemon()) {
							t.setDaemon(false);
						}
						if (t.getPriority() != Thread.NORM_PRIORITY) {
							t.setPriority(Thread.NORM_PRIORITY);
						}
						return t;
					}
				});

		// Multi-threaded HttpConnection Manager 생성, 속성 설정
		multiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams httpConnectionManagerParams = multiThreadedHttpConnectionManager.getParams();

		httpConnectionManagerParams.setMaxTotalConnections(engineContext.getIntegerProperty(MessageConstants.MAX_TOTAL_CONNECTION, MessageConstants.DEFAULT_MAX_TOTAL_CONNECTION));

		// host별 동시 connection 최대치
		int maxConnectionsPerHost = engineContext.getIntegerProperty(MessageConstants.MAX_TOTAL_CONNECTIONS_PER_HOST, MessageConstants.DEFAULT_MAX_TOTAL_CONNECTIONS_PER_HOST);

		// The per-host cap is set both for ANY_HOST_CONFIGURATION and as the default, so every
		// host gets the same limit.
		httpConnectionManagerParams.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION, maxConnectionsPerHost);
		httpConnectionManagerParams.setDefaultMaxConnectionsPerHost(maxConnectionsPerHost);
		httpConnectionManagerParams.setConnectionTimeout(engineContext.getIntegerProperty(MessageConstants.CONNECT_TIMEOUT, MessageConstants.DEFAULT_CONNECT_TIMEOUT));
		httpConnectionManagerParams.setSoTimeout(engineContext.getIntegerProperty(MessageConstants.READ_TIMEOUT, MessageConstants.DEFAULT_READ_TIMEOUT));
		httpConnectionManagerParams.setBooleanParameter("http.connection.reuseaddress", engineContext.getBooleanProperty(MessageConstants.REUSE_ADDRESS, MessageConstants.DEFAULT_REUSE_ADDRESS));
		httpConnectionManagerParams.setLinger(engineContext.getIntegerProperty(MessageConstants.LINGER, MessageConstants.DEFAULT_LINGER));
		httpConnectionManagerParams.setTcpNoDelay(engineContext.getBooleanProperty(MessageConstants.TCP_NODELAY, MessageConstants.DEFAULT_TCP_NODELAY));
		httpConnectionManagerParams.setStaleCheckingEnabled(engineContext.getBooleanProperty(MessageConstants.STALE_CHECK_ENABLED, MessageConstants.DEFAULT_STALE_CHECK_ENABLED));
		httpConnectionManagerParams.setSendBufferSize(engineContext.getIntegerProperty(MessageConstants.SEND_BUFER_SIZE, MessageConstants.DEFAULT_SEND_BUFER_SIZE));
		httpConnectionManagerParams.setReceiveBufferSize(engineContext.getIntegerProperty(MessageConstants.RECEIVE_BUFFER_SIZE, MessageConstants.DEFAULT_RECEIVE_BUFFER_SIZE));

		// HttpClient 생성
		httpClient = new HttpClient(multiThreadedHttpConnectionManager);
	}

	/**
	 * MessageContext를 MessageSender 를 통해 HTTP 로 전송할수 있는 단위 업무 객체(HttpMethodFutureTask) 비동기적으로 생성하고, 내부 Thread pool 에서
	 * 업무를 처리하며, 결과를 Future interface 에 위임한다.
	 * 
	 * @param context
	 *            message context
	 * @return 처리 결과 message context 의 Future
	 */
	public Future<MessageContext> asyncProcess(MessageContext context) {
		// Any protocol already on the context is overwritten with the engine's loaded
		// DefaultMessageProtocol, which MessageContextTask then reads.
		context.setMessageProtocol(engineContext.getLoadedObject(DefaultMessageProtocol.class.getName(), DefaultMessageProtocol.class));
		MessageContextTask task = new MessageContextTask(context);
		FutureTask<MessageContext> ftask = new HttpMethodFutureTask(task);
		// Returns immediately. After close() has shut the executor down, execute throws
		// RejectedExecutionException.
		executor.execute(ftask);

		return ftask;
	}

	/**
	 * @see kr.co.zalsatix.msi.MessageProcessor#process(kr.co.zalsatix.msi.context.MessageContext)
	 */
	public void process(MessageContext context) throws MessageException {
		Future<MessageContext> future = asyncProcess(context);
		try {
			future.get();
		} catch (InterruptedException e) {
			throw new MessageException("interrupted", e);
		} catch (ExecutionException e) {
			// Unwraps the task's failure so callers see the original MessageException,
			// RuntimeException or Error. Only other checked exceptions are wrapped.
			Throwable cause = e.getCause();
			if (cause instanceof MessageException) {
				throw (MessageException) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new MessageException(e);
		}
	}

	/**
	 * MessageSender 에서 비동기적 업무 처리시 사용하는 작업 상태 interface(Future) 구현체
	 */
	private class HttpMethodFutureTask extends FutureTask<MessageContext> {
		/**
		 * Kept because FutureTask does not expose its callable, and done() needs the task's
		 * context and close().
		 */
		private MessageContextTask task;

		public HttpMethodFutureTask(MessageContextTask task) {
			super(task);
			this.task = task;
		}

		@Override
		protected void done() {
			task.close();
			MessageListener messageListener = task.context.getAttribute(MessageConstants.MESSAGE_LISTENER_HEADER, MessageListener.class);
			if (messageListener != null) {
				if (isCancelled()) {
					// get() would throw on a cancelled future, so CancellationException is
					// reported directly.
					messageListener.onSentFail(task.context, new CancellationException());
				} else {
					try {
						// get() does not block here because the task is done. It returns the
						// context, whose out is left unset when a step ended early.
						messageListener.onReceived(get());
					} catch (InterruptedException e) {
						messageListener.onSentFail(task.context, e);
					} catch (ExecutionException e) {
						messageListener.onSentFail(task.context, e.getCause());
					}
				}
			}
		}
	}

	/**
	 * HTTP 전송이 가능한 업무 Thread Unit 구현체
	 */
	private class MessageContextTask implements Callable<MessageContext> {
		private MessageContext context;

		private MessageProtocol protocol;

		private AttachmentReferenceRegistry attachmentReferenceRegistry;

		private PostMethod method;
		
		/**
		 * Set by close() and read under the same lock in createMethod.
		 */
		private boolean close;		

		public MessageContextTask(MessageContext context) {
			this.context = context;

			this.protocol = context.getMessageProtocol();
			// Read from the engine attribute that MsiPropertyUtils.getAttachmentReferenceRegistry
			// stores. It is used only when a reply carries reference attachments.
			this.attachmentReferenceRegistry = engineContext.getAttribute(MessageConstants.ATTACHMENT_REFERENCE_REGISTRY, AttachmentReferenceRegistry.class);
		}
		
		/**
		 * Synchronized with createMethod, so abort always targets the method currently assigned
		 * and no new method can be created after the flag is set.
		 */
		private synchronized void close() {
			if (method != null) {
				method.abort();
			}
			close = true;
		}

		/**
		 * PostMethod 와 RequestEntity를 생성한다.
		 * 
		 * @return PostMethod
		 */
		private synchronized PostMethod createMethod() {
			// null tells each caller that the task was closed, and the caller returns the context
			// as it stands.
			if (close) {
				return null;
			}
			
			// Overwrites the field on every call, so close() aborts only the most recent POST.
			method = new PostMethod(context.getMessageEndpoint());
			method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, noRetryHandler);

			// Sends the protocol's class name so the receiver can decode the body with the
			// matching protocol.
			method.setRequestHeader(MessageConstants.MESSAGE_PROTOCOL_HEADER, this.protocol.getClass().getName());

			// HTTP 사용자 Header Setting
			Message in = context.getIn();
			Map<String, Object> headers = in.getHeaders();
			for (Iterator<Map.Entry<String, Object>> it = headers.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				Object value = entry.getValue();

				// Only String-valued headers carrying the prefix become HTTP headers; all others
				// are not sent as HTTP headers.
				if (key.startsWith(HTTP_REQUEST_HEADER_PREFIX) && value instanceof String) {
					method.setRequestHeader(key.substring(HTTP_REQUEST_HEADER_PREFIX.length()), (String) value);
				}
			}
			// The entity reads context.getIn() when the body is written, not now, so the message
			// swaps in call() decide what is sent.
			method.setRequestEntity(new MessageRequestEntity(context));

			method.getParams().setParameter(HttpMethodParams.USER_AGENT, MessageConstants.USER_AGENT);

			return method;
		}

		/**
		 * PostMethod 를 사용하여 수신 Message Buffering(innerBuffering 포함), resource close와 같은 작업을 처리한다.
		 * 
		 * @param method
		 *            PostMethod
		 * @return Message(reply)
		 * @throws MessageException
		 *             MessageException
		 */
		private Message executeMethod(PostMethod method) throws MessageException {
			// The outer finally returns the connection to the pool on every path, including the
			// early no-response return and any exception.
			try {
				final int statusCode;
				try {
					statusCode = httpClient.executeMethod(method);
					logger.trace("Status Code of Message Exchange: " + statusCode);

					// HTTP Status Code 300 이상: Throwable 객체로 변환후 MessageException 발생
					if (statusCode >= 300) {
						Throwable cause;
						InputStream rbas = method.getResponseBodyAsStream();
						// Wrapped in an 8192-byte buffer unless the stream is already buffered.
						if (!(rbas instanceof BufferedInputStream)) {
							final int bufferSize = 8192;
							rbas = new BufferedInputStream(rbas, bufferSize);
						}
						ObjectInputStream in = new MessageObjectInputStream(rbas);
						try {
							cause = (Throwable) in.readObject();
						} catch (ClassNotFoundException e) {
							cause = e;
						}
						logger.error("Did not receive successful HTTP response: status code = " + statusCode + ", status message = "
								+ method.getStatusText());
						if (cause instanceof MessageException) {
							throw (MessageException) cause;
						} else {
							throw new MessageException(cause);
						}
					}

					// HTTP Status Code 300 미만(success) 일때: Throwable 객체가 아닌 수신 Message 객체 반환
					MessageListener messageListener = context.getAttribute(MessageConstants.MESSAGE_LISTENER_HEADER, MessageListener.class);

					Header noResponseHeader = method.getResponseHeader(MessageConstants.NO_RESPONSE_HEADER);
					// A response header valued "true" (case-insensitive) means there is no reply
					// body; call() treats the resulting null as "no response".
					if (noResponseHeader != null && "true".equalsIgnoreCase(noResponseHeader.getValue())) {
						return null;
					}
					Message out = protocol.readMessage(method.getResponseBodyAsStream(), messageListener);

					// HTTP 사용자 Header Setting
					for (Header header : method.getResponseHeaders()) {
						String key = header.getName();
						String value = header.getValue();

						// Mirrors the request rule: response headers carrying the prefix are
						// copied onto the reply with the prefix removed.
						if (key.startsWith(HTTP_REQUEST_HEADER_PREFIX) && value instanceof String) {
							out.setHeader(key.substring(HTTP_REQUEST_HEADER_PREFIX.length()), value);
						}
					}

					return out;
				} catch (MessageException e) {
					throw e;
				} catch (Throwable e) {
					throw new MessageException("Message Exchanging Failure", e);
				}
			} finally {
				method.releaseConnection();
			}
		}

		/**
		 * 수신 Message 분석하여 수신 Attachment 및 Message 를 처리한다.
		 */
		public MessageContext call() throws Exception {
			// onStarted fires before any network use.
			MessageListener messageListener = context.getAttribute(MessageConstants.MESSAGE_LISTENER_HEADER, MessageListener.class);
			if (messageListener != null) {
				messageListener.onStarted(context);
			}

			Message in = context.getIn();
			// The step counter only numbers the debug log lines.
			int step = 0;

			logger.debug("[#" + (++step) + " Preparing] - Request ID = " + in.getMessageId());
			String serverId = null;

			// resumable attachment가 있을경우, 이를 data로 보내지 않고, reference 만 보낸다.
			if (!in.isEmptyAttachments()) {
				// A copy of the request with its attachments cleared; only the resumable ones are
				// added back.
				final Message attachmentReferenceRequest = new DocumentMessage(in);
				attachmentReferenceRequest.clearAttachments();

				for (Iterator<Attachment> it = in.getAttachments().iterator(); it.hasNext();) {
					Attachment attachment = it.next();
					if (attachment.isResumable()) {
						attachmentReferenceRequest.addAttachment(attachment);
						// The flag is set on the original attachment, which is the same object
						// added to the copy, so it is removed again after the exchange.
						attachment.setHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, true);
					}
				}

				// When no attachment is resumable, this extra POST is skipped.
				if (attachmentReferenceRequest.getAttachments().size() > 0) {
					logger.debug("[#" + (++step) + " Resumable Attachment Sending] - Request ID = "	+ in.getMessageId());
					PostMethod method = createMethod();
					if (method == null) return context;

					// Swaps "in" so MessageRequestEntity writes the reference request, then
					// restores the real request.
					context.setIn(attachmentReferenceRequest);
					Message attachmentReference = executeMethod(method);
					context.setIn(in);

					for (Iterator<Attachment> it = in.getAttachments().iterator(); it.hasNext();) {
						Attachment attachment = it.next();
						attachment.removeHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER);
					}

					// Kept so it can be sent as a request header on the main exchange.
					serverId = attachmentReference.getHeader(MessageConstants.SERVER_ID_HEADER, String.class);
					for (Iterator<String> it = attachmentReference.getAttachmentIds().iterator(); it.hasNext();) {
						String attachmentId = it.next();
						Attachment ref = attachmentReference.getAttachment(attachmentId);
						Attachment attachment = in.getAttachment(attachmentId);
						// The reply's offset header is copied onto the outgoing attachment. For
						// example, a reported 4096 sets the attachment's offset to 4096; a missing
						// reference sets it to 0.
						if (ref != null) { // 업무의 특성에 따라 reference를 안보내는 경우도있으므로, ref가 없을 경우는 예외로 취급을 안한다.
							long offset = ref.getHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, Long.class);
							attachment.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, offset);
						} else {
							attachment.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, 0L);
						}
					}
				}

				// Ensures every attachment has an offset header. Non-resumable ones, and any left
				// without an offset, default to 0.
				for (Iterator<String> it = in.getAttachmentIds().iterator(); it.hasNext();) {
					String attachmentId = it.next();
					Attachment attachment = in.getAttachment(attachmentId);
					if (attachment.getHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER) == null)
						attachment.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, 0L);
				}
			}

			// Marks the main exchange so MessageRequestEntity calls onSent only for it and not for
			// the attachment side requests.
			context.setAttribute(MessageConstants.MESSAGE_EXCHANGE_HEADER, true);
			method = createMethod();
			if (method == null) return context;
			if (serverId != null) {
				method.setRequestHeader(MessageConstants.MESSAGE_SERVER_ID_HEADER, serverId);
				logger.trace("Attached Server ID to HTTP Request Header: server id = " + serverId);
			}

			logger.debug("[#" + (++step) + " Message Exchanging] - Request ID = " + in.getMessageId());
			Message out = executeMethod(method);
			context.removeAttribute(MessageConstants.MESSAGE_EXCHANGE_HEADER);

			// A null reply comes from the no-response header, so the context is returned without
			// out.
			if (out == null) {
				logger.debug("[#" + (++step) + " Message Exchange Completed] - Request ID = "	+ in.getMessageId() + ", No Response");
				return context;
			}

			logger.debug("[#" + (++step) + " Message Exchange Completed] - Request ID = "
				+ in.getMessageId() + ", Reply ID = " + out.getMessageId());

			// Resumable Attachment Download 처리: RequestSide
			if (!out.isEmptyAttachments()) {
				final Message attachmentRequest = new DocumentMessage(in);
				attachmentRequest.clearAttachments();

				for (Iterator<Attachment> it = out.getAttachments().iterator(); it.hasNext();) {
					Attachment attachment = it.next();
					boolean isReference = attachment.getHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, Boolean.class, false);
					if (isReference) {
						String attachmentPath = attachment.getHeader(MessageConstants.ATTACHMENT_PATH_HEADER, String.class);

						// A registry entry points to a local file from an earlier partial
						// download, and its length becomes the offset. For example, a 1000-byte
						// file requests data from offset 1000; with no entry, the offset is 0.
						AttachmentReference reference = attachmentReferenceRegistry.getAttachmentReference(attachment);
						// Built from the attachment's headers without its contents, so only the
						// path, reference flag and offset are sent.
						Attachment mock = new NoneContentsAttachment(attachment);
						mock.setHeader(MessageConstants.ATTACHMENT_PATH_HEADER, attachmentPath);
						mock.setHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, true);
						if (reference != null) {
							File file = new File(reference.getReference());
							mock.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, file.length());
							logger.trace("attachment request setHeader(" + attachment.getHeader(MessageConstants.ATTACHMENT_PATH_HEADER, String.class) + ", "	+ file.length() + ")");
						} else {
							mock.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, 0L);
							logger.trace("attachment request setHeader(" + attachment.getHeader(MessageConstants.ATTACHMENT_PATH_HEADER, String.class) + ", 0L)");
						}
						attachmentRequest.addAttachment(mock);
					}
				}

				if (!attachmentRequest.isEmptyAttachments()) {
					logger.debug("[#" + (++step) + " Resumable Attachment Receiving] - Request ID = " + in.getMessageId() + ", Reply ID = " + out.getMessageId());

					// Marks this request as a request for attachments.
					attachmentRequest.setHeader(MessageConstants.ATTACHMENT_REQUEST_HEADER, Boolean.TRUE);
					context.setIn(attachmentRequest);

					method = createMethod();
					if (method == null) return context;
					// Sends the server id from the reply's header with this request.
					method.setRequestHeader(MessageConstants.MESSAGE_SERVER_ID_HEADER, out.getHeader(MessageConstants.SERVER_ID_HEADER, String.class));

					Message attachmentResponse = executeMethod(method);
					// The reply's reference attachments are replaced by the received ones, with
					// the offset header removed before they are delivered.
					out.clearAttachments();

					for (Iterator<Attachment> it = attachmentResponse.getAttachments().iterator(); it.hasNext();) {
						Attachment attachment = it.next();
						attachment.removeHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER);
						out.addAttachment(attachment);
					}

					context.setIn(in);
				}
			}

			// out is set only after any attachment download has finished.
			context.setOut(out);

			return context;
		}
	}

	/**
	 * HTTP request message body(RequestEntity) 객체
	 */
	private class MessageRequestEntity implements RequestEntity {
		private MessageContext context;

		public MessageRequestEntity(MessageContext context) {
			this.context = context;
		}

		public long getContentLength() {
			// -1 means the length is unknown, so HttpClient streams the body instead of sending a
			// Content-Length.
			return -1;
		}

		public String getContentType() {
			return MessageConstants.MESSAGE_CONTENT_TYPE;
		}

		public boolean isRepeatable() {
			// Repeatable because each write re-serializes the context's current "in" message.
			return true;
		}

		public void writeRequest(OutputStream out) throws IOException {
			MessageProtocol protocol = context.getMessageProtocol();
			Message message = context.getIn();
			MessageListener messageListener = context.getAttribute(MessageConstants.MESSAGE_LISTENER_HEADER, MessageListener.class);

			// Message 전송
			protocol.writeMessage(message, out, messageListener);

			// onSent fires only while the main-exchange attribute is set, so side requests do not
			// trigger it.
			Object messageExchange = context.getAttribute(MessageConstants.MESSAGE_EXCHANGE_HEADER);
			if (messageExchange != null && messageListener != null) {
				messageListener.onSent(context);
			}
		}
	}

	/**
	 * Repeated calls return early. executor.shutdown() lets queued tasks run but rejects new ones,
	 * while shutting the connection manager down closes pooled connections that running tasks may
	 * still need.
	 */
	public void close() {
		if (shutdown) return;
		shutdown = true;
		executor.shutdown();
		multiThreadedHttpConnectionManager.shutdown();
	}
}
