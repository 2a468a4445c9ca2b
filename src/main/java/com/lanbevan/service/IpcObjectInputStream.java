/*
 * Restricts deserialization of IPC messages to the listed JDK collection, string and boxed-value
 * classes. Any other class descriptor in the stream ends the read with an InvalidClassException.
 */
package com.lanbevan.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

//只读取消息所用的基本类型，拒绝其它类，避免反序列化不可信数据
class IpcObjectInputStream extends ObjectInputStream {
	final static List<String> ALLOWED_CLASSES=Arrays.asList("java.util.HashMap","java.util.ArrayList","java.lang.String",
			"java.lang.Boolean","java.lang.Character","java.lang.Number","java.lang.Byte","java.lang.Short",
			"java.lang.Integer","java.lang.Long","java.lang.Float","java.lang.Double");

	public IpcObjectInputStream(InputStream inputStream) throws IOException {
		super(inputStream);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// Names must match exactly, so subclasses of listed classes are refused. Number is listed
		// because the boxed numeric types carry it as their serializable superclass.
		if (!ALLOWED_CLASSES.contains(desc.getName()))
			throw new InvalidClassException(desc.getName(),"class not allowed in IPC messages");
		return super.resolveClass(desc);
	}
}
