/*
 * Presents a header string followed by a series of byte blocks as one InputStream. Callers first
 * add header text with printHeader, then add blocks with printData. The first printData turns the
 * header into bytes and fixes it, so header text added later is ignored. read copies the header
 * bytes and then block bytes across as many blocks as fit, and resetUnitStream or getAllData
 * rewinds for another pass over the same blocks.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.IOException;
import java.io.InputStream;

public class StsUnitStream extends InputStream
{
	private String m_header;
	private byte[] m_headerBytes;
	private byte[][] m_data;
	private int m_rowsFilled;
	private int m_currentRow;
	private int m_currentDataByte;
	private int m_currentHeaderByte;
	private int m_size;
	
	/**
	 * One slot more than rowsNumber, leaving room for a block such as the columns block StsUnit
	 * writes before its rows; adding past the last slot throws.
	 */
	public StsUnitStream(int rowsNumber) throws PssInternalException
	{
		m_data = new byte[rowsNumber+1][];		
		m_headerBytes = null;
		m_rowsFilled = 0;
		m_header = "";
		m_currentRow = 0;
		m_currentDataByte = 0;
		m_currentHeaderByte = 0;
		m_size = 0;
	}
	
	public void printHeader(String header)
	{
		m_header = new StringBuffer().append(m_header).append(header).toString();
	}

	private void setHeaderBytes() throws PssInternalException
	{
		if (m_headerBytes != null)
			return;
		m_headerBytes = EnhancedString.getBytes(m_header);
		m_size += m_headerBytes.length;
	}

	public void printData(byte[] data) throws PssInternalException
	{
		setHeaderBytes();
		if (m_rowsFilled >= m_data.length)
			throw new InfraException(null,"cannot add data, stream is full");
		m_data[m_rowsFilled] = data;
		m_rowsFilled++;
		m_size += data.length;
	}
	
	private boolean canRead()
	{
		return !headerWasRead() || hasMoreData();
	}
	
	private boolean headerWasRead()
	{
		if (m_headerBytes == null )
			return false;
			
		return m_currentHeaderByte >= m_headerBytes.length;
	}
	
	/**
	 * The read position can only stop inside the last filled slot, so only that slot's byte count is
	 * checked; slots left unfilled are null and are never read.
	 */
	private boolean hasMoreData()
	{
		if (m_currentRow >= m_rowsFilled)
			return false;
		if (m_currentRow == m_rowsFilled-1)
			return m_currentDataByte < m_data[m_currentRow].length;
		return true;
	}
	
	@Override
	public int read(byte[] byteToReturn,int off,int len)
	{
		if (!canRead())
			return -1;
		int readByte = 0;
		if (!headerWasRead())
		{
			int howMuchToRead = len;
			int headerBytesLeft = m_headerBytes.length - m_currentHeaderByte;
			if (howMuchToRead>headerBytesLeft)
				howMuchToRead = headerBytesLeft;
			System.arraycopy(m_headerBytes, m_currentHeaderByte, byteToReturn, off, howMuchToRead);
			m_currentHeaderByte+=howMuchToRead;
			readByte = howMuchToRead;
		}
		for(int i =m_currentRow;i<m_rowsFilled;i++)
		{
			byte[] currentData = m_data[i];
			int howMuchToRead = len - readByte;
			int dataBytesLeft = currentData.length - m_currentDataByte;
			if (howMuchToRead>dataBytesLeft)
				howMuchToRead = dataBytesLeft;
			System.arraycopy(currentData, m_currentDataByte, byteToReturn, off + readByte, howMuchToRead);
			m_currentDataByte+=howMuchToRead;
			readByte += howMuchToRead;
			
			if (m_currentDataByte == currentData.length)
			{
				m_currentDataByte = 0;
				m_currentRow++;
			}
			
			if (readByte>=len)
			{
				break;
			}
		}
		
		return readByte;
	}
	
	@Override
	public int read() throws IOException
	{
			throw new IOException("Not supported"); 
	}
	
	@Override
	 public int read(byte[] b) throws IOException
	{
		return read(b,0,b.length);
	}
	
	/**
	 * Rewinds and reads everything in one call, which works because read only stops short at the
	 * end of the data; m_size counts the header and every block.
	 */
	public byte[] getAllData() throws PssInternalException
	{
		resetUnitStream();
		byte[] data = new byte[m_size];
		int read = read(data,0,m_size);
		if (read==m_size)
			return data;
		throw new InfraException(null,"failed reading all data");
	}
	
	/**
	 * Only rewinds the read position; the stored header and blocks stay, so the same bytes are
	 * read again.
	 */
	public void resetUnitStream()
	{
		m_currentRow = 0;
		m_currentDataByte = 0;
		m_currentHeaderByte = 0;
	}

	public int getSize()
	{
		return m_size;
	}


}
