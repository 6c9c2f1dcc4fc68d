package kr.co.zalsatix.msi.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SpringBean {

	/** Returns bean name
	 * 
	 * @return If not found spring bean name, use class name is default value
	 */
	public String value() default "";
}
