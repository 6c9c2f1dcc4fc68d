/*
 * Single-method hook that handles a MessageContext and may fail with MessageException.
 */
package kr.co.zalsatix.msi;

import kr.co.zalsatix.msi.context.MessageContext;

public interface MessageProcessor {
	void process(MessageContext messageContext) throws MessageException;
}
