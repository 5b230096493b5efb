/*
 * Reads one archive file of samples, where each sample starts on a line beginning "<sample" and
 * ends on a line beginning "</sample>". The constructor scans the whole file once to count sample
 * start lines and then closes it. Each getNextSample call collects the lines of the next sample
 * into one string and unmarshals it into an AgentReader Sample; the first call reopens the file,
 * and later calls reset to the mark left by the previous call. Callers use getSampleCount to
 * decide how many times to call getNextSample.
 */
package com.sydalia.javaperf.converter;

import com.sydalia.javaperf.converter.AgentReader.Sample;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;

public class ArchiveFileReader
{
	private File						_currentFile		= null;
	/**
	 * Counts lines beginning with SAMPLE_START; if the scan fails partway, it holds the count
	 * reached before the error.
	 */
	private int							_sampleCount		= 0;
	/**
	 * False until the first getNextSample call finishes, and it chooses between reopening the file
	 * and resetting to the mark.
	 */
	private boolean						_fileMarkSet		= false;
	private BufferedReader				_bufferedReader		= null;

	
	/**
	 * Matched with startsWith on the raw line, so a tag preceded by whitespace is not recognised
	 * as a sample boundary.
	 */
	private static String				SAMPLE_START		= "<sample";
	private static String				SAMPLE_END			= "</sample>";


	public ArchiveFileReader( File file )
	{
		initialize( file );
	}
	

	private void initialize( File file )
	{
		String				inputString		= null;

		_currentFile = file;

		try
		{
			_bufferedReader = new BufferedReader( new FileReader(_currentFile.getCanonicalPath()) );

			inputString = _bufferedReader.readLine();
			while (inputString != null)
			{
				if (inputString.startsWith(SAMPLE_START))
				{
					_sampleCount ++;
				}

				inputString = _bufferedReader.readLine();
			}

			// This reader is closed here; getNextSample opens a fresh one on its first call.
			_bufferedReader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int getSampleCount()
	{
		return _sampleCount;
	}


	public Sample getNextSample()
	{
		Sample					sample				= null;
		String					inputString			= null;
		StringBuffer			tempBuffer			= null;
		boolean					withinSample		= false;
		boolean					completeSampleFound	= false;




		try
		{
			if (_fileMarkSet)
			{
				_bufferedReader.reset();
			}
			else
			{
				_bufferedReader = new BufferedReader( new FileReader(_currentFile.getCanonicalPath()) );
			}

			tempBuffer = new StringBuffer();
			inputString = _bufferedReader.readLine();
			while ((inputString != null) & (!completeSampleFound))
			{
				if (withinSample)
				{
					// Lines are appended without line breaks, so the sample text reaches the
					// unmarshaller as a single line.
					tempBuffer.append(inputString);

					//check for end of sample
					if (inputString.startsWith(SAMPLE_END))
					{
						completeSampleFound = true;
					}
				}
				else // not within sample
				{		
					if(inputString.startsWith(SAMPLE_START))
					{
						withinSample = true;
						tempBuffer = new StringBuffer();
						tempBuffer.append(inputString);
					}
				}

				// Once the closing line is found, no further line is read, so the mark set below
				// lands just after that closing line.
				if (!completeSampleFound)
				{
					inputString = _bufferedReader.readLine();
				}
			}

			// The mark is set on the line directly after the closing tag, which has not been read.
			_bufferedReader.mark(1);
			_fileMarkSet = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Returns null on a read failure; DataConversionEngine skips null samples.
			return null;
		}


		return makeSample(tempBuffer.toString());
	}


	private Sample makeSample(String sampleString)
	{
		Sample		sample	= null;
		
		try
		{
			// If unmarshal throws, this empty Sample is what gets returned, never null, including
			// when the buffer holds an incomplete sample at end of file.
			sample = new Sample();
			sample = Sample.unmarshal(new StringReader(sampleString));
		}
		catch (java.lang.Exception ex)
		{
			System.out.println("Error detected during unmarshaling of sample");
			ex.printStackTrace();
		}
		return sample;
		
	}    
}
