package kr.co.zalsatix.msi.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * 다른 쪽에서 받은 메시지와 오류 응답을 읽는 {@link ObjectInputStream}.
 * JDK(java.*)와 MSI(kr.co.zalsatix.msi.*)의 클래스, 예외({@link Throwable}) 클래스와 그 배열만 읽고
 * 다른 클래스는 {@link InvalidClassException}으로 거부한다.
 */
public class MessageObjectInputStream extends ObjectInputStream {

	public MessageObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		Class<?> klass = super.resolveClass(desc);
		Class<?> type = klass;
		// Arrays are checked by their element type at any depth. An int[][] passes as a primitive,
		// and an array of a class that is not allowed is refused like the class itself.
		while (type.isArray()) {
			type = type.getComponentType();
		}
		String name = type.getName();
		// Any Throwable subclass passes whatever its package, so a fault can carry an exception
		// from another library.
		if (type.isPrimitive() || name.startsWith("java.") || name.startsWith("kr.co.zalsatix.msi.")
				|| Throwable.class.isAssignableFrom(type)) {
			return klass;
		}
		throw new InvalidClassException(desc.getName(), "not allowed in a message");
	}
}
