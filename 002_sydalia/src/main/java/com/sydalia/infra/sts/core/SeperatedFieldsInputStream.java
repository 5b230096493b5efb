/*
 * Splits a character stream into text fields, each ended by SEPARATOR, reading fixed-size chunks
 * of characters from the reader that EnhancedInputStream supplies. Every public getter goes
 * through the private getNextField loop. That loop adds the chunk's unconsumed window to a search
 * buffer, asks getField for a complete field, and otherwise reads another chunk. getField moves
 * the window past the separator, so the remainder is kept for the next call. Only
 * getNextField(boolean) updates the previous and last fields that getPrevField reports.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.InputStream;
import java.io.InputStreamReader;

public class SeperatedFieldsInputStream
{
    public static final String SEPARATOR = "$LF$\n";
    
    private InputStreamReader m_reader;
    /**
     * Holds the last chunk read; the characters not yet consumed are the window starting at
     * m_lastReadOffset and spanning m_lastReadLength characters.
     */
    private char[] m_lastReadBuffer;
    private int m_lastReadOffset;
    /**
     * Becomes -1 once the reader reports end of stream, which stops further appends in
     * getNextField.
     */
    private int m_lastReadLength;
    private boolean m_eof;
    private String m_prevField;
    private String m_lastField;
    
    public SeperatedFieldsInputStream (InputStream in, int bufferSize)
        throws PssInternalException
    {
        m_reader = new EnhancedInputStream (in).getReader();
        m_lastReadBuffer = new char [bufferSize];
        m_lastReadLength = 0;
        m_eof = false;
    }

    public SeperatedFieldsInputStream (InputStream in)
        throws PssInternalException
    {
        // Uses a default chunk size of 200 characters.
        this (in, 200);
    }

    public String getPrevField()
    {
        return m_prevField;
    }

    public String getNextField (boolean mandatory)
        throws PssInternalException
    {
        // The field returned by the previous call becomes the one getPrevField returns.
        m_prevField = m_lastField;
        m_lastField = getNextField();
        if (mandatory && (m_lastField == null))
        {
            throw new InfraException (null, "missing mandatory field");
        }
        return m_lastField;
    }

    /**
     * Reads through the private getNextField, so getPrevField is not affected. A field that is not
     * a decimal integer makes the Integer constructor throw NumberFormatException.
     */
    public Integer getNextFieldAsInt (boolean mandatory)
        throws PssInternalException
    {
        String result = getNextField();
        if (result == null)
        {
            return null;
        }
        return new Integer (result);
    }
    
    public Long getNextFieldAsLong (boolean mandatory)
        throws PssInternalException
    {
        String result = getNextField();
        if (result == null)
        {
            return null;
        }
        return new Long(result);    
    }
    
    /**
     * When the field is not mandatory and the stream has ended, null is returned without
     * comparing. A null expected value makes any field that was read throw.
     */
    public String getNextFieldAndCheckValue (String expected, boolean madatory)
        throws PssInternalException
    {
        String result = getNextField (madatory);
        if (result == null)
        {
            return null;
        }
        if ((expected != null) && result.equals(expected))
        {
            return result;
        }
        throw new InfraException (
                null,
                "invalid field value (" + result + ") should have been (" + expected + ")");
    }

    private String getNextField()
        throws PssInternalException
    {
        StringBuffer data = new StringBuffer();
        while (true)
        {
            // After a failed search the old remainder is already in data, so only the newly read
            // chunk is appended here.
            if (m_lastReadLength > 0)
            {
                data.append (m_lastReadBuffer, m_lastReadOffset, m_lastReadLength);
            }

            String field = getField(data);
            if (field != null)
            {
                return field;
            }
            
            if (m_eof)
            {
                // After the end of stream m_lastReadLength is -1, so this branch looks at the
                // search text still held without a separator.
                if (data.length() > 0)
                {
                    throw new InfraException (null, "stream is corrupted");
                }
                else
                {
                    return null;
                }
            }
            
            // Replaces the chunk buffer. This is sound because the remainder of the old chunk was
            // already copied into data.
            readBuffer();
        }
    }
    
    private String getField (StringBuffer data)
    {
        // Find the separator inside the buffer.
        int position = data.indexOf (SEPARATOR);
        
        // If not found, data contains incomplete fields, 
        // the caller must read more data.
        if (position == -1)
        {
            return null;
        }

        // Get the next field (before the separator)
        String field = data.substring (0, position);
        
        // Get the following characters (after the separator)
        position += SEPARATOR.length();
        // The separator cannot lie wholly in the earlier text, or an earlier search would have
        // found it, so the remainder is always a tail of the current chunk. Example: chunk
        // "ab$LF$\ncd", offset 0, length 9; the separator is at 2, the field is "ab", position
        // becomes 7, newLength 2 and newOffset 0+9-2=7, so the window is "cd".
        int newLength = data.length() - position;
        int newOffset = m_lastReadOffset + m_lastReadLength - newLength;
        m_lastReadLength = newLength;
        m_lastReadOffset = newOffset;
        
        return field;
    }    

    private void readBuffer()
        throws PssInternalException
    {
        try
        {
            // Reader.read returns the number of characters stored, or -1 at end of stream.
            m_lastReadLength = m_reader.read (m_lastReadBuffer);
        }
        catch (Exception e)
        {
            throw new InfraException (e, "error reading from stream");
        }
        
        m_lastReadOffset = 0;
        if (m_lastReadLength == -1)
        {
            m_eof = true;
        }
    }
    
    public void close()
        throws PssInternalException
    {
        try
        {
            m_reader.close();
        }
        catch (Exception e)
        {
            throw new InfraException (e, "error closing stream");
        }
    }
}
