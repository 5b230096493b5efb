package com.sydalia.javaperf.j2c;

/**
 * Wraps a value to be serialized; the subclass type decides how it is written.
 */
public class ObjectToSerialize {

	protected Object object;
	
	/**
	 * Creates a new ObjectToSerialize object.
	 */
	public ObjectToSerialize(Object object) {
		this.object = object;
	}
	
	public Object getObject() {
		return object;
	}

}
