/*
 * Untyped map of install parameters with typed read helpers.
 */
package com.sydalia.javaperf.install;

import java.util.HashMap;

public class I3InputParams extends HashMap
{
	private static final long serialVersionUID = 1L;

	public I3InputParams()
	{
		super();
	}

	public String getString(String key)
	{
		String str = null;
		str = (String)this.get(key);
		return str;
	}

	/**
	 * Throws NumberFormatException when the key is absent or its value is not numeric.
	 */
	public int getInt(String key)
	{
		String str = (String)this.get(key);
		int i = 0;
		i = Integer.parseInt(str);
		return i;
	}
}
