/*
 * Contract for the state of one message exchange: named attributes, the endpoint and protocol in
 * use, and the inbound message (setIn/getIn) paired with the outbound one (setOut/getOut).
 */
package kr.co.zalsatix.msi.context;

import java.util.Map;

import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.protocol.MessageProtocol;

public interface MessageContext {

	public Object getAttribute(String name);
	public <T> T getAttribute(String name, Class<T> type);
	
	public Map<String, Object> getAttributes();
	
	public void setAttribute(String name, Object value);
	public Object removeAttribute(String name);
	
	public void setMessageEndpoint(String messageEndpoint);
	public String getMessageEndpoint();
	
	public void setMessageProtocol(MessageProtocol protocol);
	public MessageProtocol getMessageProtocol();
	
	public void setIn(Message message);
	public Message getIn();
	
	public void setOut(Message message);
	public Message getOut();
}
