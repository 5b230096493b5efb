package com.sydalia.javaperf.j2c;

/**
 * Marks a string to be written in UTF form rather than as a general object.
 */
public class UTFStringToSerialize extends ObjectToSerialize {

	/**
	 * Creates a new UTFStringToSerialize object.
	 */
	public UTFStringToSerialize(String object) {
		super(object);
	}
	

}
