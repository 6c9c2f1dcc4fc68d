/*
 * Maps a routing key to a MessagePerformer: the engine context supplies the class name stored
 * under property "route." plus the key, then instantiates that class.
 */
package kr.co.zalsatix.msi.registry;

import kr.co.zalsatix.msi.MessageException;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.context.MessagePerformer;

@SuppressWarnings("unchecked")
public class PropertiesMessagePerformerRegistry implements MessagePerformerRegistry {
	private EngineContext context;
	
	private static final String PREFIX = "route.";
	
	public PropertiesMessagePerformerRegistry(EngineContext context) {
		this.context = context;
	}
	
	@Override
	public MessagePerformer findMessagePerformer(String key) throws MessageException {
		String performerClass = context.getProperty(PREFIX + key);
		// A missing mapping fails before any instantiation; key "order" reports property
		// route.order.
		if (performerClass == null)
			throw new MessageException("No message performer found: property = " + PREFIX + key);
		
		try {
			return context.instantiate(performerClass, MessagePerformer.class);
		} catch(Exception e) {
			throw new MessageException("Could not instantiate message performer: class = " + performerClass, e);
		}
	}
}
