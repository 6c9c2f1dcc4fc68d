/*
 * Creates objects by class name for an engine and runs their lifecycle callbacks. instantiate
 * first checks the class against the requested type. Classes marked @SpringBean go to a bean
 * factory found in the EngineContext attributes; all others are built by reflection.
 * Singleton-scoped objects are cached in initiatedResources and reused, other scopes get a new
 * object per call, and each new object has its @PostConstruct called. release runs @PreDestroy on
 * the cached objects and makes later calls throw.
 */
package kr.co.zalsatix.msi.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.management.ReflectionException;

import kr.co.zalsatix.msi.MessageConstants;
import kr.co.zalsatix.msi.MessageRuntimeException;
import kr.co.zalsatix.msi.context.EngineContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatefulResourceManager {

	private final Log logger = LogFactory.getLog(this.getClass());
	
	/**
	 * Serializes creation of singleton objects, so two threads asking for the same class build it
	 * once.
	 */
	private Object resourceLock = new Object();
	private ConcurrentMap<String, Object> initiatedResources = 
										new ConcurrentHashMap<String, Object>();
	
	/**
	 * Guards the released flag, which release sets and the public entry points read under this
	 * same lock.
	 */
	private Object lock = new Object();
	private volatile boolean released = false;
	
	/**
	 * Throws ResourceException at once if the class loader cannot load the lifecycle annotation
	 * types the callback lookups depend on.
	 */
	public StatefulResourceManager() {
		ClassLoader classLoader = this.getClass().getClassLoader();
		try {
			classLoader.loadClass(PostConstruct.class.getName());
			classLoader.loadClass(PreDestroy.class.getName());
		} catch (ClassNotFoundException e) {
			throw new ResourceException("No found resource classes", e);
		}
	}
	
	/**
	 * Only reads the singleton cache and never creates anything, so it returns null for a class
	 * not yet instantiated or already cleared by release.
	 */
	public <T> T getLoadedObject(String className, Class<T> type) {
		synchronized (lock) {
			if (released) {
				throw new MessageRuntimeException("Stateful Resource Manager is released.");
			}
		}
		
		Object obj = initiatedResources.get(className);
		return obj == null ? null : type.cast(obj);
	}
	
	public <T> T instantiate(String className, Class<T> type,
							EngineContext context) throws ReflectionException {
		return instantiate(className, null, null, type, context);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T instantiate(String className, Class<?>[] classes, Object[] objects, 
						Class<T> type, EngineContext context) throws ReflectionException {
		
		synchronized (lock) {
			if (released) {
				throw new MessageRuntimeException("Stateful Resource Manager is released.");
			}
		}
		
		Class<?> klass;
		try {
			// Loads the class without running its static initializers, so the type check below
			// happens before any code of the class runs.
			klass = Class.forName(className, false, getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new ReflectionException(e);
		}
		if (!type.isAssignableFrom(klass)) {
			throw new ReflectionException(new ClassCastException(className + " is not a " + type.getName()));
		}
		
		SpringBean springBean = klass.getAnnotation(SpringBean.class);
		if (context != null && springBean != null) {
			Object beanFactory = context.getAttribute(MessageConstants.SPRING_FRAMEWORK_BEAN_FACTORY);
			if (beanFactory != null ) {
				String beanName = springBean.value();
				// A blank bean name falls back to the simple class name with its first letter
				// lowercased, e.g. OrderService becomes orderService.
				if (beanName == null || "".equals(beanName)) {
					beanName = klass.getSimpleName();
					beanName = Character.toLowerCase(beanName.charAt(0)) +
							beanName.substring(1);
				}
				try {
					// getBean(String) is looked up reflectively, and Spring-managed objects skip
					// both the local cache and the @PostConstruct call made here.
					Method getBean = beanFactory.getClass()
										.getMethod("getBean", String.class);
					return type.cast(getBean.invoke(beanFactory, beanName));
				} catch (Exception e) {
					throw new ReflectionException(e);
				}
			} else {
				logger.debug(className + " MUST managed spring framework, " +
						"but the bean factory hasn't.");
			}
		}
		
		Scope scope = klass.getAnnotation(Scope.class);
		// Without @Scope the class is treated as a singleton, and the scope name is compared
		// ignoring case.
		String scopeName = scope != null ? scope.name() : Scope.SINGLETON;
		
		if (Scope.SINGLETON.equalsIgnoreCase(scopeName)) {
			logger.trace(className + " is stateful resource");
			Object obj = initiatedResources.get(className);
			if (obj == null) {
				synchronized (resourceLock) {
					// Read again under resourceLock because another thread may have stored the
					// object between the unlocked read and taking the lock.
					obj = initiatedResources.get(className);
					if (obj == null) {
						try {
							obj = instantiate(klass, classes, objects);
							callPostConstruct(obj, context);
							// Stored only after @PostConstruct succeeds, so the unlocked read
							// never sees a half-initialized object, and a failed init caches
							// nothing and lets the next call retry.
							initiatedResources.put(className, obj);
						} catch (Exception e) {
							throw new ReflectionException(e);
						}
					}
				}
			}
			
			return type.cast(obj);
		}
		
		// Non-singleton objects are not tracked, so release never calls their @PreDestroy.
		logger.trace(className + " is stateless resource");
		try {
			Object obj = instantiate(klass, classes, objects);
			callPostConstruct(obj, context);
			return type.cast(obj);
		} catch (Exception e) {
			throw new ReflectionException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private Object instantiate(Class<?> klass, Class<?>[] classes, 
					Object[] objects) throws Exception {
		
		Object obj;
		// With classes given, the matching public constructor receives objects; otherwise the
		// no-arg constructor is used.
		if (classes != null) {
			Constructor<?> cons = klass.getConstructor(classes);
			obj = cons.newInstance(objects);
		} else {
			obj = klass.newInstance();
		}
		return obj;
	}
	
	private void callPostConstruct(Object obj, EngineContext context) {
		Class<?> klass = obj.getClass();
		// Only methods declared on the object's own class are searched, and handling stops after
		// the first @PostConstruct found.
		Method[] methods = klass.getDeclaredMethods();
		for (Method method : methods) {
			Annotation[] annos = method.getDeclaredAnnotations();
			for (Annotation anno : annos) {
				if (anno instanceof PostConstruct) {
					logger.debug(klass + " has @PostConstruct annotation: " + method);
					method.setAccessible(true);
					Class<?>[] parameterTypes = method.getParameterTypes();
					try {
						// A no-arg method is called plainly, and a method whose first parameter is
						// EngineContext receives the context; any other parameter list is skipped
						// without error.
						if (parameterTypes == null || parameterTypes.length == 0) {
							method.invoke(obj);
						} else if (parameterTypes != null && 
								parameterTypes[0].equals(EngineContext.class)) {
							method.invoke(obj, context);
						}
					} catch (InvocationTargetException e) {
						throw new ResourceException("@PostConstruct failure: method = " + method, e.getCause());
					} catch (Throwable t) {
						throw new ResourceException("@PostConstruct failure: method = " + method, t);
					} finally {
						method.setAccessible(false);
					}
					return;
				}
			}
		}
	}
	
	private void callPreDestroy(Object obj) {
		Class<?> klass = obj.getClass();
		Method[] methods = klass.getDeclaredMethods();
		for (Method method : methods) {
			Annotation[] annos = method.getDeclaredAnnotations();
			for (Annotation anno : annos) {
				if (anno instanceof PreDestroy) {
					logger.debug(klass + " has @PreDestroy annotation: " + method);
					method.setAccessible(true);
					try {
						method.invoke(obj);
					} catch (InvocationTargetException e) {
						throw new ResourceException("@PreDestroy failure: method = " + method, e.getCause());
					} catch (Throwable t) {
						throw new ResourceException("@PreDestroy failure: method = " + method, t);
					} finally {
						method.setAccessible(false);
					}
					return;
				}
			}
		}
	}
	
	public void release() {
		synchronized (lock) {
			if (released) {
				return;
			}
			released = true;
			
			//First, call pre-destroy
			Iterator<Object> it = initiatedResources.values().iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				try {
					// Each failure is logged and the loop goes on, so one failing @PreDestroy does
					// not stop the rest from being destroyed.
					callPreDestroy(obj);
				} catch (Throwable t) {
					logger.warn("Exception ocurrs while object is closing...: " +
							"object class = " + obj.getClass(), t);
				}
			}
			// Clearing drops the cached references, and with released already true a second
			// release returns at once.
			initiatedResources.clear();
			
			logger.info("Stateful resource manager is released completely.");
		}
	}
}
