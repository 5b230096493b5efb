package com.sydalia.shared.util.streams;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class EnhancedObjectStream {

	/**
	 * write object to stream
	 * 
	 * @param object
	 *            object that must be serializable
	 * @param out
	 *            outgoing stream
	 * @throws PssInternalException
	 *             write error
	 * @see #getObjectAsStream(Object)
	 * @see #getObjectFromStream(InputStream)
	 */
	public static void writeObjectToStream(Object object, OutputStream out) throws PssInternalException {
		// Closes both the object stream and out, so out cannot be written to afterwards.
		try {
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
			objectOutputStream.writeObject(object);
			objectOutputStream.close();
			out.close();
		} catch (Exception e) {
			throw new InfraException(e, "failed serializing " + object.getClass().getName());
		}
	}

	/**
	 * serialize objects and return stream
	 * 
	 * @param object
	 *            object that must be serializable
	 * @return stream containing serialized object
	 * @throws PssInternalException
	 *             write error
	 * @see #writeObjectToStream(Object, OutputStream)
	 * @see #getObjectFromStream(InputStream)
	 */
	public static InputStream getObjectAsStream(Object object) throws PssInternalException {
		// Closing this buffer does nothing, so its contents are still readable after
		// writeObjectToStream closes it.
		DynamicBufferOutputStream out = new DynamicBufferOutputStream();
		writeObjectToStream(object, out);
		return out.getResultInputStream();
	}

	/**
	 * Closes in after reading one object. Any failure, including an unknown class, is wrapped.
	 */
	public static Object getObjectFromStream(InputStream in) throws PssInternalException {
		// read the object from inputstream
		try {
			ObjectInputStream objectInputStream = new ObjectInputStream(in);
			Object object = objectInputStream.readObject();
			objectInputStream.close();
			return object;
		} catch (Exception e) {
			throw new InfraException(e, "failed getting object from stream");
		}
	}
}
