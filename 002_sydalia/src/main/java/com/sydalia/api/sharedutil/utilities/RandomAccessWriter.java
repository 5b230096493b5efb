package com.sydalia.api.sharedutil.utilities;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;

/**
 * A Writer that writes a file from a given offset on, dropping what stood after it, and tells the
 * offset that it has reached; a transaction saves that offset and resumes there after a restart.
 * Characters are encoded in the platform's default charset, as FileWriter does.
 */
public class RandomAccessWriter extends Writer
{
	private final RandomAccessFile m_file;

	public RandomAccessWriter(File file, long startPointer) throws IOException
	{
		m_file = new RandomAccessFile(file, "rw");
		// Truncating before seeking drops the stale tail written after the saved offset, so
		// resumed output does not mix with it.
		m_file.setLength(startPointer);
		m_file.seek(startPointer);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		// Each write goes straight to the file, so flush has nothing to do and getPointer is an
		// exact byte offset.
		m_file.write(new String(cbuf, off, len).getBytes());
	}

	public long getPointer()
	{
		try
		{
			return m_file.getFilePointer();
		}
		catch (IOException e)
		{
			// The IOException is wrapped because getPointer declares no checked exception.
			throw new ApiRTException(e);
		}
	}

	public void flush()
	{
	}

	public void close() throws IOException
	{
		m_file.close();
	}
}
