/*
 * Sends a message context to a remote endpoint over HTTP with Commons HttpClient and fills in the
 * reply. process() wraps a MessageContextTask in an HttpMethodFutureTask, runs it on the calling
 * thread and rethrows the task's failure, while the future's done() hook notifies the context's
 * MessageListener. The task makes up to three POSTs in order: one announcing resumable attachments
 * to learn their offsets and a server id, the main exchange, and one fetching referenced reply
 * attachments from the offset already held locally. cancel() aborts the running request and blocks
 * further ones.
 */
package kr.co.zalsatix.msi.support.http;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kr.co.zalsatix.msi.Attachment;
import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.MessageConstants;
import kr.co.zalsatix.msi.MessageException;
import kr.co.zalsatix.msi.MessageProcessor;
import kr.co.zalsatix.msi.NoneContentsAttachment;
import kr.co.zalsatix.msi.context.MessageContext;
import kr.co.zalsatix.msi.context.MessageListener;
import kr.co.zalsatix.msi.protocol.MessageObjectInputStream;
import kr.co.zalsatix.msi.protocol.MessageProtocol;
import kr.co.zalsatix.msi.registry.AttachmentReference;
import kr.co.zalsatix.msi.registry.AttachmentReferenceRegistry;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Simple HTTP Message Sender
 * 
 */
public class SimpleHttpMessageSender implements MessageProcessor, InitializingBean {

  private final Log logger = LogFactory.getLog(getClass());
  
  /**
   * Message headers whose key starts with this prefix travel as HTTP headers with the prefix
   * removed, on requests and on replies. For example, message header HTTP_Accept becomes HTTP
   * header Accept.
   */
  private static final String HTTP_REQUEST_HEADER_PREFIX = "HTTP_";
  
  private HttpClient httpClient;
  private HttpMethodRetryHandler httpMethodRetryHandler;
  private MessageProtocol messageProtocol;
  private AttachmentReferenceRegistry attachmentReferenceRegistry;
  
  /**
   * future and done are guarded by this object's monitor. Once cancel() sets done, process()
   * returns without sending anything.
   */
  private Future<MessageContext> future;
  private boolean done;

  /**
   * @param httpClient Apache Commons HTTPClient
   */
  public void setHttpClient(HttpClient httpClient) {
    this.httpClient = httpClient;
  }
  
  /**
   * References Apache Commons HTTPClient Retry Handler
   * @param httpMethodRetryHandler HTTP Method Retry Handler
   */
  public void setHttpMethodRetryHandler(HttpMethodRetryHandler httpMethodRetryHandler) {
    this.httpMethodRetryHandler = httpMethodRetryHandler;
  }
  
  /**
   * @param messageProtocol Message Protocol Object
   */
  public void setMessageProtocol(MessageProtocol messageProtocol) {
    this.messageProtocol = messageProtocol;
  }
  
  public void setAttachmentReferenceRegistry(AttachmentReferenceRegistry attachmentReferenceRegistry) {
    this.attachmentReferenceRegistry = attachmentReferenceRegistry;
  }

  /**
   * Falls back to a default HttpClient when none was injected.
   */
  public void afterPropertiesSet() throws Exception {
    if (httpClient == null) {
      httpClient = new HttpClient();
    }
  }

  /**
   * Returns false if already cancelled. Otherwise it cancels the current future, which runs done()
   * and so aborts the open request, and returns true. With no future yet it returns true but
   * leaves done unchanged, so a later process() still runs.
   */
  public synchronized boolean cancel() {
    if (done) {
      return false;
    }
    if (!done && future != null) {
      future.cancel(true);
      future = null;
      done = true;
    }
    return true;
  }

  public void process(MessageContext context) throws MessageException {
    // The protocol is stored on the context because MessageRequestEntity reads it from there when
    // it writes each request body.
    context.setMessageProtocol(messageProtocol);

    FutureTask<MessageContext> ftask;
    synchronized (this) {
      if (done) {
        return;
      }

      MessageContextTask task = new MessageContextTask(context);
      ftask = new HttpMethodFutureTask(task);
      future = ftask;
    }

    // run() executes the task on this thread, and get() then only fetches the outcome. The
    // ExecutionException is unwrapped so MessageException, runtime exceptions and errors reach the
    // caller unchanged, and other checked causes are wrapped. A cancelled task surfaces from get()
    // as a CancellationException.
    try {
        ftask.run();
        ftask.get();
    } catch (InterruptedException e) {
        throw new MessageException("interrupted", e);
    } catch (ExecutionException e) {
        Throwable cause = e.getCause();

        if (cause instanceof MessageException) {
          throw (MessageException)cause;
        }
        else if (cause instanceof RuntimeException) {
          throw (RuntimeException)cause;
        }
        else if (cause instanceof Error) {
          throw (Error)cause;
        }
        else {
          throw new MessageException(e);
        }
    }
  }
  
  /**
   * A FutureTask whose done() hook runs when the wrapped task completes, fails or is cancelled.
   */
  private class HttpMethodFutureTask extends FutureTask<MessageContext> {

    private MessageContextTask task;

    public HttpMethodFutureTask(MessageContextTask task) {
      super(task);
      this.task = task;
    }
    
    @Override
    protected void done() {
      // Closing first aborts any request still open and stops createMethod() from starting new
      // ones.
      task.close();

      MessageListener messageListener =
          task.context.getAttribute(MessageConstants.MESSAGE_LISTENER_HEADER, MessageListener.class);
      if (messageListener != null) {
        // A cancelled task reports onSentFail with a CancellationException. Otherwise get()
        // returns the finished context for onReceived, or its failure cause goes to onSentFail.
        if (isCancelled()) {
          messageListener.onSentFail(task.context, new CancellationException());
        } 
        else {
          try {
            // the processing of returned message context occurs at here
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
   * Performs the whole exchange for one context. The current PostMethod is kept in a field so that
   * close() can abort it from another thread.
   */
  private class MessageContextTask implements Callable<MessageContext> {

    private MessageContext context;
    private PostMethod method;
    /**
     * Set by close() and guarded by this object's monitor together with method.
     */
    private boolean close;
    
    public MessageContextTask(MessageContext context) {
      this.context = context;
    }
    
    private synchronized void close() {
      if (method != null) {
        method.abort();
      }
      close = true;
    }

    /**
     * Returns null once closed, which makes call() stop early and return the context. Each call
     * builds a new POST to the context's endpoint, with headers taken from the message
     * context.getIn() holds at that moment.
     */
    private synchronized PostMethod createMethod() {
      if (close) {
        return null;
      }
      method = new PostMethod(context.getMessageEndpoint());
      if (httpMethodRetryHandler != null) {
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, httpMethodRetryHandler);
      }

      Message in = context.getIn();
      Map<String, Object> headers = in.getHeaders();
      for(Map.Entry<String, Object> entry : headers.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        if (key.startsWith(HTTP_REQUEST_HEADER_PREFIX) && (value instanceof String)) {
          method.setRequestHeader(key.substring(HTTP_REQUEST_HEADER_PREFIX.length()), (String)value);
        }
      }
      // The entity reads context.getIn() when the request is written, not now, so the body follows
      // whatever in-message is set at execution time.
      method.setRequestEntity(new MessageRequestEntity(context));
      method.getParams().setParameter(HttpMethodParams.USER_AGENT, MessageConstants.USER_AGENT);

      return method;
    }

    private Message executeMethod(PostMethod method)
        throws MessageException {
      Message out = null;

      try {
        try {
          // Any Throwable from here on is wrapped in a MessageException with the original as its
          // cause, including one decoded from an error body.
          int statusCode = httpClient.executeMethod(method);
          logger.trace("Status Code of Message Exchange: " + statusCode);

          // A status of 300 or more carries a serialized Throwable in the body, decoded with
          // MessageObjectInputStream. If its class is unknown, the ClassNotFoundException is
          // thrown instead.
          if (statusCode >= 300) {
            InputStream rbas = method.getResponseBodyAsStream();
            if(!(rbas instanceof BufferedInputStream)) {
              int bufferSize = 8192;

              rbas = new BufferedInputStream(rbas, bufferSize);
            }
            ObjectInputStream in = new MessageObjectInputStream(rbas);
            Throwable cause;
            try {
              cause = (Throwable) in.readObject();
            }
            catch(ClassNotFoundException cnfe) {
              cause = cnfe;
            }

            logger.error("Did not receive successful HTTP response: status code = "
                + statusCode + ", status message = " + method.getStatusText());
            throw cause;
          }

          MessageListener messageListener =
              context.getAttribute(MessageConstants.MESSAGE_LISTENER_HEADER, MessageListener.class);

          Header noResponseHeader = method.getResponseHeader(MessageConstants.NO_RESPONSE_HEADER);
          // When NO_RESPONSE_HEADER equals true in any case, there is no reply body, so null is
          // returned without reading one.
          if (noResponseHeader != null
              && "true".equalsIgnoreCase(noResponseHeader.getValue())) {
            out = null;
          }
          else {
            out = messageProtocol.readMessage(method.getResponseBodyAsStream(), messageListener);
            for(Header header : method.getResponseHeaders()) {
              String key = header.getName();
              String value = header.getValue();

              if (key.startsWith(HTTP_REQUEST_HEADER_PREFIX) && (value instanceof String)) {
                out.setHeader(key.substring(HTTP_REQUEST_HEADER_PREFIX.length()), value);
              }
            }
          }
        } catch (Throwable e) {
          throw new MessageException("Message Exchanging Failure", e);
        }

      } finally {
        // returns the method connection to the connection pool
        method.releaseConnection();
      }

      return out;
    }
    
    public MessageContext call() throws Exception {
      MessageListener messageListener =
          context.getAttribute(MessageConstants.MESSAGE_LISTENER_HEADER, MessageListener.class);

      if (messageListener != null) {
        messageListener.onStarted(context);
      }
      
      // step only numbers the debug log lines of each phase.
      int step = 0;
      Message in = context.getIn();
      logger.debug("[#" + (++step) + " Preparing] - Request ID = " + in.getMessageId());
      
      // if request have server id, this server id will setHeader in request header.
      String serverId = null;
      
      // Phase one sends a copy of the request holding only the resumable attachments, each marked
      // with the reference header. The reply says how much of each one the receiver already holds.
      if (!in.isEmptyAttachments()) {
        Message attachmentReferenceRequest = new DocumentMessage(in);
        attachmentReferenceRequest.clearAttachments();

        for(Attachment attachment : in.getAttachments()) {
          if (attachment.isResumable()) {
            attachmentReferenceRequest.addAttachment(attachment);
            attachment.setHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, true);
          }
        }
      
        if (attachmentReferenceRequest.getAttachments().size() > 0) {
          // Resumable Attachment Sending
          logger.debug("[#" + (++step) + " Resumable Attachment Sending] - Request ID = "
              + in.getMessageId());

          PostMethod method = createMethod();
          if (method == null) {
            return context;
          }

          // The method's headers come from the original message, but its body is written from this
          // copy. The original is restored right after.
          context.setIn(attachmentReferenceRequest);
          Message attachmentReference = executeMethod(method);
          context.setIn(in);

          for(Attachment attachment : in.getAttachments()) {
            attachment.removeHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER);
          }

          // The reply's server id is kept so the main exchange can be routed to the server that
          // holds the partial attachments.
          serverId = attachmentReference.getHeader(MessageConstants.SERVER_ID_HEADER, String.class);
          for(String attachmentId : attachmentReference.getAttachmentIds()) {
            Attachment ref = attachmentReference.getAttachment(attachmentId);
            Attachment attachment = in.getAttachment(attachmentId);
            // The offset is copied from the matching reference in the reply, or set to 0 when
            // there is none.
            if(ref != null) {
              long offset = ref.getHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, Long.class);
              attachment.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, offset);
            }
            else {
              attachment.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, 0L);
            }
          }
        }

        // Every attachment leaves this block with an offset header. Those not covered above,
        // including all of them when no reference request was sent, get 0.
        for(String attachmentId : in.getAttachmentIds()) {
          Attachment attachment = in.getAttachment(attachmentId);
          if (attachment.getHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER) == null) {
            attachment.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, 0L);
          }
        }
      }

      // Message Exchanging
      context.setAttribute(MessageConstants.MESSAGE_EXCHANGE_HEADER, true);
      // The exchange attribute set just above makes MessageRequestEntity call onSent for this
      // request only. It is removed once the reply has been read.
      method = createMethod();
      if (method == null) {
        return context;
      }
      // Sent as MESSAGE_SERVER_ID_HEADER, which ProxyServlet uses to forward the request to that
      // server when it is not the local one.
      if (serverId != null) {
        method.setRequestHeader(MessageConstants.MESSAGE_SERVER_ID_HEADER, serverId);
        logger.trace("Attached Server ID to HTTP Request Header: server id = " + serverId);
      }
      logger.debug("[#" + (++step) + " Message Exchanging] - Request ID = "
          + in.getMessageId());
      Message out = executeMethod(method);
      context.removeAttribute(MessageConstants.MESSAGE_EXCHANGE_HEADER);

      // A null reply, caused by the no-response header, ends the exchange without setting an
      // out-message.
      if (out == null) {
        logger.debug("[#" + (++step) + " Message Exchange Completed] - Request ID = "
            + in.getMessageId() + ", No Response");
        return context;
      }
      
      logger.debug("[#" + (++step) + " Message Exchange Completed] - Request ID = "
          + in.getMessageId() + ", Reply ID = " + out.getMessageId());

      // Phase three handles reply attachments flagged as references, which carry no content. For
      // each one, a NoneContentsAttachment copy keeps its path and reference flag and asks for
      // data from an offset.
      if (!out.isEmptyAttachments()) {
        Message attachmentRequest = new DocumentMessage(in);
        attachmentRequest.clearAttachments();

        for(Attachment attachment : out.getAttachments()) {
          boolean isReference = attachment.getHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, Boolean.class, false);
          if (isReference) {
            String attachmentPath = attachment.getHeader(MessageConstants.ATTACHMENT_PATH_HEADER, String.class);
            AttachmentReference reference = attachmentReferenceRegistry.getAttachmentReference(attachment);
            Attachment mock = new NoneContentsAttachment(attachment);
            mock.setHeader(MessageConstants.ATTACHMENT_PATH_HEADER, attachmentPath);
            mock.setHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, true);
            
            // The offset is the length of the local file already registered for this attachment,
            // so only the rest is requested. For example, a 4096-byte partial file gives offset
            // 4096. With no registered reference the offset is 0.
            if (reference != null) {
              // local file length
              File file = new File(reference.getReference());
              mock.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, file.length());
              logger.trace("attachment request setHeader("
                  + attachment.getHeader(MessageConstants.ATTACHMENT_PATH_HEADER, String.class)
                  + ", " + file.length() + ")");
            }
            else {
              mock.setHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, 0L);
              logger.trace("attachment request setHeader("
                  + attachment.getHeader(MessageConstants.ATTACHMENT_PATH_HEADER, String.class)
                  + ", 0L)");
            }
            attachmentRequest.addAttachment(mock);
          }
        }

        if (!attachmentRequest.isEmptyAttachments()) {
          // Resumable Attachment Receiving
          logger.debug("[#" + (++step) + " Resumable Attachment Receiving] - Request ID = "
              + in.getMessageId() + ", Reply ID = " + out.getMessageId());
          attachmentRequest.setHeader(MessageConstants.ATTACHMENT_REQUEST_HEADER, true);

          context.setIn(attachmentRequest);
          method = createMethod();
          if (method == null) {
            return context;
          }
          // The attachment request goes to the server id named in the reply. Its returned
          // attachments then replace the reply's reference attachments, with their offset header
          // dropped.
          method.setRequestHeader(MessageConstants.MESSAGE_SERVER_ID_HEADER, out.getHeader(MessageConstants.SERVER_ID_HEADER, String.class));
          Message attachmentResponse = executeMethod(method);
          out.clearAttachments();
          for(Attachment attachment : attachmentResponse.getAttachments()) {
            attachment.removeHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER);
            out.addAttachment(attachment);
          }

          context.setIn(in);
        }
      }

      // Only a completed exchange sets the out-message. The early returns leave it unset.
      context.setOut(out);
      return context;
    }
  }
  
  /**
   * Request body written by the message protocol from whatever context.getIn() holds at write
   * time. Length -1 makes HttpClient send it chunked.
   */
  private class MessageRequestEntity implements RequestEntity {

    private MessageContext context;
    
    public MessageRequestEntity(MessageContext context) {
      this.context = context;
    }

    public long getContentLength() {
      return -1;
    }

    public String getContentType() {
      return MessageConstants.MESSAGE_CONTENT_TYPE;
    }

    /**
     * Repeatable because the body is regenerated from the context on each write, so HttpClient's
     * retry handler can resend it.
     */
    public boolean isRepeatable() {
      return true;
    }

    public void writeRequest(OutputStream out) throws IOException {
      MessageProtocol protocol = context.getMessageProtocol();
      Message message = context.getIn();
      MessageListener messageListener =
          context.getAttribute(MessageConstants.MESSAGE_LISTENER_HEADER, MessageListener.class);

      protocol.writeMessage(message, out, messageListener);

      // onSent fires only while the exchange attribute is set, that is for the main exchange and
      // not for the attachment phases.
      Object messageExchange = context.getAttribute(MessageConstants.MESSAGE_EXCHANGE_HEADER);
      if (messageExchange != null && messageListener != null) {
        messageListener.onSent(context);
      }
    }
  }
}
