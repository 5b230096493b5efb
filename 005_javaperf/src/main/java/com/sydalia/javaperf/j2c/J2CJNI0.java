/*
 * Declares reading and writing a typed field of an object given by numeric id, and calling a
 * method on candidate classes.
 */
package com.sydalia.javaperf.j2c;

public interface J2CJNI0 {

	public Object getField(long objectId, String fieldClassGenericName, String fieldName, String fieldType);

	public void setField(long objectId, String fieldClassGenericName, String fieldName, String fieldType, Object fieldValue);
	
	public Object call(String possibleClassNamesStr, String method, Object[] params);
	
}
