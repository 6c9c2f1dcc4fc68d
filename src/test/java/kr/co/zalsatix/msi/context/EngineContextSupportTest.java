/*
 * Checks how EngineContextSupport creates and keeps objects by name. A plain class is created once
 * and returned again, while a class with the prototype scope is created anew on each call. release
 * runs @PreDestroy methods and makes later lookups throw. A class marked @SpringBean is taken from
 * the bean factory held in the "ApplicationContext" attribute while that attribute is set, and
 * created directly once it is removed.
 */
package kr.co.zalsatix.msi.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import kr.co.zalsatix.msi.MessageRuntimeException;
import kr.co.zalsatix.msi.annotation.Scope;
import kr.co.zalsatix.msi.annotation.SpringBean;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class EngineContextSupportTest {

	public static class Resource {
		EngineContext context;
		boolean destroyed;

		/**
		 * init takes the context as its argument; the assertion below expects the context to pass
		 * itself in right after creating the object.
		 */
		@PostConstruct
		void init(EngineContext context) {
			this.context = context;
		}

		@PreDestroy
		void close() {
			destroyed = true;
		}
	}

	@Scope(name = Scope.PROTOTYPE)
	public static class Prototype {
	}

	@SpringBean
	public static class Bean {
	}

	@Test
	public void instantiatesSingletonsAndPrototypesAndReleasesThem() throws Exception {
		EngineContextSupport context = new EngineContextSupport();
		Resource resource = context.instantiate(Resource.class.getName(), Resource.class);
		assertSame(context, resource.context);
		// Asking again by the same name returns the first instance, and getLoadedObject finds it
		// without creating anything.
		assertSame(resource, context.instantiate(Resource.class.getName(), Resource.class));
		assertSame(resource, context.getLoadedObject(Resource.class.getName(), Resource.class));

		Prototype prototype = context.instantiate(Prototype.class.getName(), Prototype.class);
		assertNotSame(prototype, context.instantiate(Prototype.class.getName(), Prototype.class));

		context.release();
		assertTrue(resource.destroyed);
		// After release, both creating and looking up objects throw MessageRuntimeException.
		try {
			context.instantiate(Resource.class.getName(), Resource.class);
			fail();
		} catch (MessageRuntimeException expected) {
		}
		try {
			context.getLoadedObject(Resource.class.getName(), Resource.class);
			fail();
		} catch (MessageRuntimeException expected) {
		}
	}

	@Test
	public void takesSpringBeansFromTheApplicationContext() throws Exception {
		EngineContextSupport context = new EngineContextSupport();
		DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
		Bean bean = new Bean();
		beanFactory.registerSingleton("bean", bean);
		context.setAttribute("ApplicationContext", beanFactory);
		assertSame(bean, context.instantiate(Bean.class.getName(), Bean.class));

		context.removeAttribute("ApplicationContext");
		// With the attribute removed, the context creates a new Bean itself, distinct from the
		// registered one.
		Bean created = context.instantiate(Bean.class.getName(), Bean.class);
		assertNotSame(bean, created);
		assertEquals(Bean.class, created.getClass());
	}
}
