/*
 * Holds per-exchange state for MessageContext, inheriting the attribute operations from
 * AttributesSupport and keeping the endpoint, protocol and in/out messages as plain fields.
 */
package kr.co.zalsatix.msi.context;

import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.protocol.MessageProtocol;

public class MessageContextSupport extends AttributesSupport
							implements MessageContext {

	private String endpoint;
	private MessageProtocol protocol;
	
	private Message in;
	private Message out;
	
	/**
	 * In and out each have their own monitor, so a thread setting the reply never waits on one
	 * reading the request; endpoint and protocol get no locking.
	 */
	private Object inLock = new Object();
	private Object outLock = new Object();
	
	@Override
	public void setMessageEndpoint(String messageEndpoint) {
		this.endpoint = messageEndpoint;
	}

	@Override
	public String getMessageEndpoint() {
		return endpoint;
	}

	@Override
	public MessageProtocol getMessageProtocol() {
		return protocol;
	}
	
	@Override
	public void setMessageProtocol(MessageProtocol protocol) {
		this.protocol = protocol;
	}

	@Override
	public void setIn(Message message) {
		synchronized (inLock) {
			this.in = message;
		}
	}

	@Override
	public Message getIn() {
		synchronized (inLock) {
			return in;
		}
	}

	@Override
	public void setOut(Message message) {
		synchronized (outLock) {
			this.out = message;
		}
	}

	@Override
	public Message getOut() {
		synchronized (outLock) {
			return out;
		}
	}
}
