/*
 * Holds a servlet's class name, set once at construction and read back.
 */
package com.sydalia.javaperf.instrument.file;

public class ServletMetaData  {

	private String _className;

	public ServletMetaData (String className) {
	    super();
	    this._className = className;
	}
	
	public String getClassName () {
		return _className;
	}
}
