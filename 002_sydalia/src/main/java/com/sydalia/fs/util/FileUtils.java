package com.sydalia.fs.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

/**
 * File copies and reads of the Foresight focal point, handed on to Ant's file utilities.
 */
public class FileUtils
{
	/**
	 * Ant's shared instance; every copy and read goes through it.
	 */
	private org.apache.tools.ant.util.FileUtils m_antFileUtils = org.apache.tools.ant.util.FileUtils.getFileUtils();

	public static FileUtils newFileUtils()
	{
		return new FileUtils();
	}

	/**
	 * @param overwrite whether a newer destination file is replaced too
	 */
	public void copyFile(File sourceFile, File destFile, boolean overwrite) throws IOException
	{
		// The null is Ant's filter set: the file is copied byte for byte, with no token
		// replacement.
		m_antFileUtils.copyFile(sourceFile, destFile, null, overwrite);
	}

	/**
	 * @return the text of the reader, or null when it holds none
	 */
	public static String readFully(Reader reader) throws IOException
	{
		return org.apache.tools.ant.util.FileUtils.readFully(reader);
	}
}
