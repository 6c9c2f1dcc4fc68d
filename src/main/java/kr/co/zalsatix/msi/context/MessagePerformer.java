/*
 * Adapts MessageListener callbacks to three abstract request/reply hooks. Around each hook, the
 * servlet request and response stored as MessageContext attributes are copied onto the incoming
 * message as headers and removed afterwards. Faults from onRequestReceived become a fault reply,
 * while faults from the two post-send hooks are only logged.
 */
package kr.co.zalsatix.msi.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.MessageConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MessagePerformer implements MessageListener {

	private static final long serialVersionUID = 2989722871041555979L;

	private final Log logger = LogFactory.getLog(this.getClass());
	
	/**
	 * The start, receive-progress and send-progress callbacks do nothing here, and subclasses may
	 * override them.
	 */
	@Override
	public void onStarted(MessageContext messageContext) {
	}	

	@Override
	public void onReceiving(String key, long numOfReceived, long receiveSize) {
	}	
	
	@Override
	public void onReceived(MessageContext messageContext) {
		Message request = messageContext.getIn();
		HttpServletRequest httpServletRequest = 
			messageContext.getAttribute(MessageConstants.HTTP_SERVLET_REQUEST, 
					HttpServletRequest.class);
		// Lets the subclass reach the servlet objects through the Message alone, since the hooks
		// receive no MessageContext.
		request.setHeader(MessageConstants.HTTP_SERVLET_REQUEST, httpServletRequest);
		HttpServletResponse httpServletResponse = 
			messageContext.getAttribute(MessageConstants.HTTP_SERVLET_RESPONSE, 
					HttpServletResponse.class);
		request.setHeader(MessageConstants.HTTP_SERVLET_RESPONSE, httpServletResponse);
		
		Message response;
		try {
			response = onRequestReceived(request);
		} catch (Throwable fault) {
			logger.error("performer operation failure", fault);
			response = new DocumentMessage();
			response.setFaultReason(fault);
		}
		
		// Ties the reply to its request by using the request's message id as the correlation id.
		response.setCorrelationId(request.getMessageId());
		messageContext.setOut(response);
		
		// Removed after the hook so the servlet objects do not stay attached to the request
		// message beyond this callback.
		request.removeHeader(MessageConstants.HTTP_SERVLET_REQUEST);
		request.removeHeader(MessageConstants.HTTP_SERVLET_RESPONSE);
	}	
	
	@Override
	public void onSending(String key, long numOfSent, long sentSize) {
	}
	
	@Override
	public void onSent(MessageContext messageContext) {
		Message request = messageContext.getIn();
		HttpServletRequest httpServletRequest = 
			messageContext.getAttribute(MessageConstants.HTTP_SERVLET_REQUEST, 
					HttpServletRequest.class);
		request.setHeader(MessageConstants.HTTP_SERVLET_REQUEST, httpServletRequest);
		HttpServletResponse httpServletResponse = 
			messageContext.getAttribute(MessageConstants.HTTP_SERVLET_RESPONSE, 
					HttpServletResponse.class);
		request.setHeader(MessageConstants.HTTP_SERVLET_RESPONSE, httpServletResponse);
		
		Message response = messageContext.getOut();
		try {
			onReplySent(request, response);
		} catch (Throwable t) {
			logger.fatal("performer post operation failure", t);
		}
		
		request.removeHeader(MessageConstants.HTTP_SERVLET_REQUEST);
		request.removeHeader(MessageConstants.HTTP_SERVLET_RESPONSE);
	}

	@Override
	public void onSentFail(MessageContext messageContext, Throwable fault) {
		Message request = messageContext.getIn();
		HttpServletRequest httpServletRequest = 
			messageContext.getAttribute(MessageConstants.HTTP_SERVLET_REQUEST, 
					HttpServletRequest.class);
		request.setHeader(MessageConstants.HTTP_SERVLET_REQUEST, httpServletRequest);
		HttpServletResponse httpServletResponse = 
			messageContext.getAttribute(MessageConstants.HTTP_SERVLET_RESPONSE, 
					HttpServletResponse.class);
		request.setHeader(MessageConstants.HTTP_SERVLET_RESPONSE, httpServletResponse);
		
		try {
			onReplySendFailure(request, fault);
		} catch (Throwable t) {
			logger.fatal("performer post operation failure", t);
		}
		
		request.removeHeader(MessageConstants.HTTP_SERVLET_REQUEST);
		request.removeHeader(MessageConstants.HTTP_SERVLET_RESPONSE);
	}	
	
	/**
	 * Returns the reply, and whatever it throws is turned into a fault reply by onReceived.
	 */
	public abstract Message onRequestReceived(Message request) throws Exception;
	
	public abstract void onReplySent(Message request, Message response) 
											throws Exception;
	
	public abstract void onReplySendFailure(Message request, Throwable fault) 
											throws Exception;
}
