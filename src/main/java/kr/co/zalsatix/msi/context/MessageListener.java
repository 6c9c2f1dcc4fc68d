/*
 * Callback contract for an exchange's lifecycle: start, receive progress then completion, and send
 * progress then success or failure; the progress calls carry a key, a count and a size.
 */
package kr.co.zalsatix.msi.context;

import java.io.Serializable;

public interface MessageListener extends Serializable {

	void onStarted(MessageContext messageContext);
	
	void onReceiving(String key, long numOfReceived, long receiveSize);
	
	void onReceived(MessageContext messageContext);
	
	void onSending(String key, long numOfSent, long sentSize);
	
	void onSent(MessageContext messageContext);
	
	void onSentFail(MessageContext messageContext, Throwable fault);
}
