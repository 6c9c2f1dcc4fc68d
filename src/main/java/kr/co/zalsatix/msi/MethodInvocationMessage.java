/*
 * Message describing a method call. Class name, method name, parameters and result are all kept as
 * headers, so they are copied and exposed like any other header.
 */
package kr.co.zalsatix.msi;

import java.util.Arrays;
import java.util.Collection;

/**
 *  메소드 호출 정보를 가진 메시지 정보 
 *
 */
public class MethodInvocationMessage extends DocumentMessage {

	private static final long serialVersionUID = 6366871358556632792L;

	private static final String CLASS_NAME_ATTRIBUTE = "ClassName";
	private static final String METHOD_NAME_ATTRIBUTE = "MethodName";
	private static final String METHOD_PARAMETERS_ATTRIBUTE = "MethodParameters";
	private static final String RESULT_ATTARIBUTE = "Result";

	public MethodInvocationMessage() {
		super();
	}

	public MethodInvocationMessage(String messageId) {
		super(messageId);
	}

	public MethodInvocationMessage(Message message) {
		super(message);
	}

	public String getClassName() {
		return getHeader(CLASS_NAME_ATTRIBUTE, String.class);
	}

	public void setClassName(String className) {
		setHeader(CLASS_NAME_ATTRIBUTE, className);
	}

	public String getMethodName() {
		return getHeader(METHOD_NAME_ATTRIBUTE, String.class);
	}

	public void setMethodName(String methodName) {
		setHeader(METHOD_NAME_ATTRIBUTE, methodName);
	}

	@SuppressWarnings("unchecked")
	public Object[] getMethodParameters() {
		Object methodParameters = getHeader(METHOD_PARAMETERS_ATTRIBUTE);
		if (methodParameters != null) {
			// The header must hold a Collection, as setMethodParameters stores; any other type
			// throws ClassCastException. Missing parameters give an empty array, never null.
			Collection<Object> list = (Collection<Object>) methodParameters;
			return list.toArray(new Object[list.size()]);
		}
		return new Object[0];
	}

	public void setMethodParameters(Object... objects) {
		// Arrays.asList wraps the varargs array, so a call with no arguments stores an empty list;
		// passing a null array fails inside asList.
		setHeader(METHOD_PARAMETERS_ATTRIBUTE, Arrays.asList(objects));
	}

	public Object getResult() {
		return getHeader(RESULT_ATTARIBUTE);
	}

	public void setResult(Object result) {
		setHeader(RESULT_ATTARIBUTE, result);
	}
}
