package com.sydalia.api.sharedutil.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Reads a stream in the given encoding, replacing each illegal byte sequence with U+FFFD and,
 * when asked, logging that the input held one.
 */
public class UTFInputStreamReader extends InputStreamReader
{
	private static final char REPLACEMENT = '\uFFFD';

	private final boolean m_printIllegalCharErr;

	public UTFInputStreamReader(InputStream in, String encoding, boolean printIllegalCharErr)
	{
		// REPLACE makes the decoder put U+FFFD in place of bad or unmappable bytes instead of
		// throwing.
		super(in, Charset.forName(encoding).newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE));
		m_printIllegalCharErr = printIllegalCharErr;
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		int count = super.read(cbuf, off, len);
		if (m_printIllegalCharErr)
		{
			// At end of stream count is -1, so the loop does not run. At most one warning is
			// logged per read call. A U+FFFD that was really in the input is reported too.
			for (int i = off; i < off + count; i++)
			{
				if (cbuf[i] == REPLACEMENT)
				{
					Logger.trace(Logger.WARNING, "illegal character in input, replaced with U+FFFD");
					break;
				}
			}
		}
		return count;
	}
}
