/*
 * Dispatches each message callback to another MessagePerformer chosen by the request's Route
 * header. init picks the registry used for that lookup: either a
 * PropertiesMessagePerformerRegistry built from the context, or a class named by the
 * message.performer.registry property. init must run before any callback, since the lookup uses
 * that registry field.
 */
package kr.co.zalsatix.msi.context;

import javax.annotation.PostConstruct;
import javax.management.ReflectionException;

import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.MessageException;
import kr.co.zalsatix.msi.MessageRuntimeException;
import kr.co.zalsatix.msi.registry.MessagePerformerRegistry;
import kr.co.zalsatix.msi.registry.PropertiesMessagePerformerRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageRoutePerformer extends MessagePerformer {

	private static final long serialVersionUID = 7528406690935252638L;

	private final Log logger = LogFactory.getLog(this.getClass());
	
	/**
	 * Message performer registry class must be include package path,
	 *  If not registry, use default registry in context.
	 */
	public static final String MESSAGE_PERFORMER_REGISTRY_CLASS_PROPERTY = 
									"message.performer.registry";
	/**
	 * Message performer specifying route header.
	 */
	public static final String ROUTE_HEADER = 
									"Route";
	
	private MessagePerformerRegistry performerRegistry;
	
	@PostConstruct
	public void init(EngineContext context) throws Exception {
		//Set message performer registry
		String messagePerformerRegistry = 
			context.getProperty(MESSAGE_PERFORMER_REGISTRY_CLASS_PROPERTY);
		
		if (messagePerformerRegistry == null) {
			logger.debug("No defined message performer registry. Use default registry");
			this.performerRegistry = 
				new PropertiesMessagePerformerRegistry(context);
		} else {
			// A ReflectionException from instantiating the configured class is rewrapped as a
			// MessageException naming the class, so a misconfigured property fails init outright.
			try {
				this.performerRegistry = context.instantiate(messagePerformerRegistry, 
						MessagePerformerRegistry.class);
			} catch (ReflectionException e) {
				throw new MessageException("Could not instantiate message performer " +
						"registry: class = " + messagePerformerRegistry, e);
			}
		}
	}
	
	@Override
	public Message onRequestReceived(Message request) throws Exception {
		MessagePerformer performer = getMessagePerformer(request);
		return performer.onRequestReceived(request);
	}

	@Override
	public void onReplySent(Message request, Message response) throws Exception {
		// The reply callbacks repeat the lookup with the original request, so its Route header
		// selects the same performer that handled it, as long as the registry maps that route the
		// same way.
		MessagePerformer performer = getMessagePerformer(request);
		performer.onReplySent(request, response);
	}

	@Override
	public void onReplySendFailure(Message request, Throwable fault) throws Exception {
		MessagePerformer performer = getMessagePerformer(request);
		performer.onReplySendFailure(request, fault);
	}
	
	/**
	 * Converts the registry's checked MessageException into a MessageRuntimeException, keeping its
	 * message and cause.
	 */
	private MessagePerformer getMessagePerformer(Message request) {
		String route = request.getHeader(ROUTE_HEADER, String.class);
		try {
			return performerRegistry.findMessagePerformer(route);
		} catch (MessageException e) {
			throw new MessageRuntimeException(e.getMessage(), e);
		}
	}
}
