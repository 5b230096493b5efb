package com.sydalia.shared.loader;

import java.io.IOException;

/**
 * Input stream wrapper whose close() leaves the underlying stream open
 */
class LoaderInputStream extends java.io.InputStream
{
	/**
	 * Reads go to this wrapped stream; close() does not touch it.
	 */
	private java.io.InputStream m_origianlInputStream = null;
	
	public LoaderInputStream( java.io.InputStream origianlInputStream )
	{
		m_origianlInputStream = origianlInputStream;
	}

	// intentionally does not close the wrapped stream
	public void close()
	{		
		
	}
		
	public int read() throws IOException 
	{
		return m_origianlInputStream.read();
	}
		
}
