/*
 * Runtime-visible marker for a type that carries a scope name, SINGLETON by default; the two
 * constants give the expected values, though name() accepts any string.
 */
package kr.co.zalsatix.msi.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Scope {

	public static final String SINGLETON = "SINGLETON";
	public static final String PROTOTYPE = "PROTOTYPE";
	
	/** Returns singleton or prototype
	 * 
	 * @return default is singleton
	 */
	public String name() default SINGLETON;
}
