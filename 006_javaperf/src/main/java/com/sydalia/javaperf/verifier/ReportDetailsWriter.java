package com.sydalia.javaperf.verifier;

import java.io.PrintWriter;

/**
 * Class used to write report details.  Each completed line is written,
 * with the prefix, to <code>System.err</code>.
 */
final class ReportDetailsWriter
	extends PrintWriter
{
	ReportDetailsWriter( String prefix )
	{
		super( new com.sydalia.javaperf.util.NullWriter(), false );

		this.prefix = prefix;
	}

	/**
	 Terminates the current line with a carriage return.
	 */
	public void println()
	{
		// A lone '\r' ends the line here; log() drops a following '\n' so a CRLF written later is
		// not treated as an empty extra line.
		write('\r');
		flush();
	}
	
	/**
	 Prints a boolean followed by a line terminator.
	 @param _x The boolean to print.
	 */
	public void println(boolean _x)
	{
		print(_x);
		println();
	}
	
	/**
	 Prints a char followed by a line terminator.
	 @param _x The char to print.
	 */
	public void println(char _x)
	{
		print(_x);
		println();
	}
	
	/**
	 Prints a char[] followed by a line terminator.
	 @param _x The object to print.
	 */
	public void println(char _x[])
	{
		print(_x);
		println();
	}
	
	/**
	 Prints a double followed by a line terminator.
	 @param _x The double to print.
	 */
	public void println(double _x)
	{
		print(_x);
		println();
	}
	
	/**
	 Prints a float followed by a line terminator.
	 @param _x The float to print.
	 */
	public void println(float _x)
	{
		print(_x);
		println();
	}
	
	/**
	 Prints an int followed by a line terminator.
	 @param _x The int to print.
	 */
	public void println(int _x)
	{
		print(_x);
		println();
	}
	
	/**
	 Prints a long followed by a line terminator.
	 @param _x The long to print.
	 */
	public void println(long _x)
	{
		print(_x);
		println();
	}
	
	/**
	 Prints an object followed by a line terminator.
	 @param _x The object to print.
	 */
	public void println(Object _x)
	{
		print(_x);
		println();
	}
	
	/**
	 Prints a String followed by a line terminator.
	 @param _x The String to print.
	 */
	public void println(String _x)
	{
		print(_x);
		println();
	}

	/**
	 * Write the single character to the output.
	 */
 	public void write( int c )
	{
		// A single char is buffered without calling log(), so a line ended this way is only
		// written out when the next flush or array/String write happens.
		synchronized( lock )
		{
			// allocate if needed
			ensureAvailable( 1 );

			// store into buffer
			_buffer[_count] = (char)c;

			// increment counter
			_count++;
		}
	}

	/**
	 * Write the entire given array to the output.
	 */
	public void write( final char[] cs )
	{
		synchronized( lock )
		{
			// we have nothing or nothing to write
			if( (cs == null) || (cs.length == 0) )
			{
				;
			}
			else
			{
				// write the input data
				write( cs, 0, cs.length );
			}
		}
	}

	/**
	 * Write a portion of the given array to the output.
	 */
	public void write( char[] cs, int off, int len )
	{
		synchronized( lock )
		{
			// we have nothing or nothing to write
			if( cs == null )
			{
				;
			}
			else
			{
				// make sure we do not overrun, i.e. limit the amount
				len = Math.min( (cs.length - off), len );

				// nothing to write
				if( len <= 0 )
				{
					;
				}
				else
				{
					// allocate if needed
					ensureAvailable( len );

					// copy from
					System.arraycopy( cs, off, _buffer, _count, len );

					// increment counter
					_count += len;

					// log the data so far
					log();
				}
			}
		}
	}

	/**
	 * Write a String to the output.
	 */
	public void write( String s )
	{	
		synchronized( lock )
		{
			// we have nothing or nothing to write
			if( (s == null) || (s.length() == 0) )
			{
				;
			}
			else
			{
				final int off = 0;
				final int len = s.length();

				// allocate if needed
				ensureAvailable( len );

				// copy from
				s.getChars( off, off + len, _buffer, _count );

				// increment counter
				_count += len;

				// log the data so far
				log();
			}
		}
	}

	/**
	 * Write a portion of the given String to the output
	 */
	public void write( String s, int off, int len )
	{
		synchronized( lock )
		{
			// we have nothing or nothing to write
			if( s == null )
			{
				;
			}
			else
			{
				// make sure we do not overrun, i.e. limit the amount
				len = Math.min( (s.length() - off), len );

				// nothing to write
				if( len <= 0 )
				{
					;
				}
				else
				{
					// allocate if needed
					ensureAvailable( len );

					// copy from
					s.getChars( off, off + len, _buffer, _count );

					// increment counter
					_count += len;

					// log the data so far
					log();
				}
			}
		}
	}

	/**
	 * Flush the output.
	 * @see PrintWriter
	 */
	public void flush()
	{
		// log what we have
		log();
	}

	/**
	 * Close the stream.
	 * @see PrintWriter
	 */
	public void close()
	{
		// write what we have
		flush();
	}

	/**
	 * Ensure there is roughly enough room for the given amount of data.
	 */
	private void ensureAvailable( int n )
	{
		// determine current capacity
		final int capacity = (_buffer != null ? _buffer.length : 0);

		// determine the expected count, i.e. how much we want to fit
		final int ncount = _count + n;

		// current buffer is fine
		if( ncount < capacity )
		{
			// The strict '<' keeps at least one free slot, and ensureAvailable never shrinks the
			// buffer.
			return;
		}

		// determine a new capacity
		int ncapacity = (2 * capacity) + 1;
		// Capacity grows as 2c+1 until it exceeds the needed count. Example: capacity 0 with count
		// 5 goes 1, 3, 7.
		while( ncount >= ncapacity )
		{
			ncapacity = (2 * ncapacity) + 1;
		}

		// create new buffer
		final char[] nbuffer = new char[ncapacity];

		// copy from old to new
		if( capacity > 0 )
		{
			System.arraycopy( _buffer, 0, nbuffer, 0, capacity );
		}

		// store new buffer
		_buffer = nbuffer;
	}

	/**
	 * Log the buffered data up to the last finished line.
	 */
	private void log()
	{
		// search until unmatched data
		while( _end < _count )
		{
			// scan line
			int line = -1;
			// _end advances past the character being scanned; a line runs from _start up to the
			// terminator, not including it.
			final char ch = _buffer[_end++];
			if( ch == '\r' )
			{
				// remember the carriage return
				_last = '\r';

				// terminate line before the current character
				line = _end - 1;

				// need a look-ahead ?
				if( (_end < _count) && (_buffer[_end] == '\n') )
				{
					// reset
					_last = '\0';

					// skip the following line feed as well
					_end++;
				}
			}
			else
			if( (ch == '\n') && (_last == '\r') )
			{
				// reset
				_last = '\0';

				// skip the line feed that completes the previous line
				_start++;
			}
			else
			if( ch == '\n' )
			{
				// reset
				_last = '\0';

				// terminate line before the current character
				line = _end - 1;
			}
			else
			{
				// remember
				_last = ch;
			}

			// line found ? then log it
			if( line >= _start )
			{
				// log line
				System.err.println( (prefix + new String(_buffer, _start, line - _start)) );

				// remember start
				_start = _end;
			}
		}

		// start can be updated final because end caught up
		if( _start > 0 )
		{
			// copy-in to start from
			System.arraycopy( _buffer, _start, _buffer, 0, _count - _start );

			// adjust count and end
			_count -= _start;
			_end -= _start;

			// reset start
			_start = 0;
		}
	}

	/** data buffer for incoming character */
	private char[] _buffer;

	/** number of characters in the buffer */
	private int _count;

	/** start position of the current munched characters */
	private int _start;

	/** end position of the current munched characters */
	private int _end;

	/** last character scanned */
	private char _last;

	/** message line prefix */
	private final String prefix;
}
