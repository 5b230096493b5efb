/*
 * Command-line converter that reads every readable ".dat" file in a directory and converts each
 * sample it contains. For each sample, ArchiveFileReader supplies the data, DataConversionFilter
 * turns it into a list of invocations, and SampleSyntaxGenerator writes the sample and its
 * invocations to a single Writer. That Writer is either a socket opened by
 * DataProcessingEngineWriter on the -port value or a file named by -output. processArguments must
 * run before initializeWriter and getListOfFiles, because it sets the directory, the output mode
 * and the port they read, and closeWriter ends the run.
 */
package com.sydalia.javaperf.converter;

import com.sydalia.javaperf.converter.AgentReader.Sample;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;

public class DataConversionEngine
{
	/**
	 * Static so the static debugMessage can read it; it is set only by the -debug switch.
	 */
	private	static boolean				_debug							= false;
	/**
	 * Socket output is the default; -output switches to a file, and initializeWriter and
	 * closeWriter both branch on this flag.
	 */
	private	static boolean				_outputToSocket					= true;
	private String						_dir							= null;
	private String						_log							= "./DataConversionEngine.log";
	/**
	 * Stays 0 unless -port is given.
	 */
	private int							_port							= 0;
	/**
	 * Tells a real port apart from the default 0; socket mode exits when no port was assigned.
	 */
	private boolean						_portAssigned					= false;
	private DataConversionFilter		_conversionFilter				= null;
	private DataProcessingEngineWriter	_dataProcessingEngineWriter		= null;
	private SampleSyntaxGenerator		_sampleSyntaxGenerator			= null;
	/**
	 * Holds only the current sample's invocations and is overwritten on each iteration.
	 */
	private ArrayList					_invocations					= null;
	private String						_output							= null;
	/**
	 * Set only in file mode, and closeWriter closes it in that mode.
	 */
	private FileWriter					_fileWriter						= null;

	private static void displayHeaderMessage()
	{			
		try
		{
			displayMessage("*************************************************");
			displayMessage("* Example for J2EE Data Converter v1.2          *");
			displayMessage("* Converts v1.x data files into a v2.x format   *");
			displayMessage("*   Copyright 2001 Example Systems Group Inc.   *");
			displayMessage("*         All Rights Reserved.                  *");
			displayMessage("*************************************************");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	private static void displayMessage( String message )
	{
		try
		{
			System.out.println(message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	private static void debugMessage( String message )
	{
		try
		{
			if (_debug)
			{
				System.out.println(message);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	

	/**
	 * Private, so instances are created only through main.
	 */
	private DataConversionEngine()
	{
	}

	
	public void process( String[] args )
	{
		Sample					sample					= null;
		ArchiveFileReader		archiveFileReader		= null;
		File[]					fileList				= null;

										
		try
		{
			displayHeaderMessage();
			// Parsing can end the JVM through System.exit on -help, an unknown switch or a missing
			// directory, before any output is opened.
			processArguments(args);

			_conversionFilter = new DataConversionFilter();
			_sampleSyntaxGenerator = new SampleSyntaxGenerator();
			// The output target is chosen once, and every sample from every file goes to that same
			// writer.
			_sampleSyntaxGenerator.initialize(initializeWriter());
	
					
			fileList = getListOfFiles(_dir);

			for (int i = 0; i < fileList.length; i++)
			{
				archiveFileReader = new ArchiveFileReader(fileList[i]);


				displayMessage("Processing file: "+fileList[i].getName()+" with "+archiveFileReader.getSampleCount()+" samples");


				// Runs exactly the number of sample start lines the reader counted; j starts at 1
				// so the progress message reports samples already handled.
				for (int j = 1; j <= archiveFileReader.getSampleCount(); j++)
				{
					// True only for multiples of 100: IEEEremainder(200,100) is 0, while
					// IEEEremainder(250,100) is 50, so a debug line appears at 100, 200 and so on.
					if (Math.IEEEremainder(j,100) == 0)
					{
						debugMessage("Processed "+j+" samples" );
					}

					sample = archiveFileReader.getNextSample();
					if (sample == null)
					{
						continue;
					}
					_invocations = _conversionFilter.convertSample(sample);
					_sampleSyntaxGenerator.processSample(sample, _invocations);

				}


			}

			// Reached only when every file was processed without an exception escaping the loop.
			closeWriter();
			displayMessage("Processing Completed");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private File[] getListOfFiles(String directory)
	{
		File[]				allFiles		= null;
		File[]				newFiles		= null;
		ArrayList			validatedFiles	= new ArrayList();

		try 
		{
			// listFiles returns null when the path is not a directory or cannot be read.
			allFiles = (new File(directory)).listFiles();

			if (allFiles == null)
			{
				displayMessage("Error reading directory.  Directory invalid or contains no files");
				System.exit(1);
			}

			for (int i = 0; i < allFiles.length; i++)
			{
				// Keeps only regular, readable files whose names end in ".dat" (case-sensitive);
				// the non-short-circuit & evaluates all three checks.
				if ((allFiles[i].isFile()) & (allFiles[i].canRead()) & (allFiles[i].getName().endsWith(".dat")))
				{
					validatedFiles.add(allFiles[i]);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// allFiles can still be null here only if listFiles threw, and in that case an empty array
		// is returned.
		if (allFiles == null)
		{
			newFiles = new File[0];
		}
		else
		{
			// Copies the kept files in the order listFiles returned them, which is the order they
			// are processed.
			newFiles = new File[validatedFiles.size()];
			for (int i = 0; i < validatedFiles.size(); i++)
			{
				newFiles[i] = (File) validatedFiles.get(i);
			}
		}

		return newFiles;
	}


	private Writer initializeWriter()
	{
		Writer			writer			= null;
		
		if (_outputToSocket)
		{
			// The socket writer is created before the port check, and the process exits when
			// neither -port nor -output was given.
			_dataProcessingEngineWriter = new DataProcessingEngineWriter();
			if (!_portAssigned)
			{
				displayMessage("Error: Either the -port or -output switch is required.");
				System.exit(1);
			}
			displayMessage("Listening on port "+_port+" for connection from DataProcessingEngine");
			writer = _dataProcessingEngineWriter.initialize(_port);
	
		}
		else
		{
			try
			{
				File   file   = new File(_output);
				// FileWriter creates or truncates the file; on failure the exception is printed
				// and a null writer is handed on.
				_fileWriter = new FileWriter(file);
				writer = _fileWriter;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return writer;
	}


	private void closeWriter()
	{
		try
		{
			// Branches on the same flag as initializeWriter, so it closes whichever target was
			// opened.
			if (_outputToSocket)
			{
				_dataProcessingEngineWriter.closeConnection();
			}
			else
			{
				_fileWriter.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void main( String[] args )
	{
		try
		{
			DataConversionEngine	conversionEngine	= new DataConversionEngine();

			conversionEngine.process(args);
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Switches may come in any order, and later ones override earlier ones; every non-switch
	 * argument replaces the directory, so the last one wins.
	 */
	private	void	processArguments(String args[])
	throws Exception
	{
		String	cmd;

		for (int arg = 0; arg < args.length; arg++)
		{
			cmd = args[arg];

			if (cmd.equals("-debug"))
			{
				_debug = true;
			}
			else if (cmd.equals("-log"))
			{
				// -log consumes the next argument; if none follows, the index runs past the array
				// and the exception propagates to process.
				arg++;
				_log = args[arg];
				displayMessage("Output file set to: "+_log);
			}
			else if (cmd.equals("-help"))
			{
				usage(args);
				System.exit(0);
			}
			else if (cmd.equals("-port"))
			{
				// "-port 9000" sets _port to 9000; a non-numeric value throws
				// NumberFormatException out to process.
				_port = (new Integer(args[++arg])).intValue();
				_portAssigned = true;
			}
			else if (cmd.equals("-output"))
			{
				arg++;
				_output = args[arg];
				// -output turns off socket mode even when -port is also given, so the port is
				// ignored.
				_outputToSocket = false;
			}
			else if (cmd.substring(0, 1).equals("-"))
			{
				displayMessage("Switch not recognized: "+cmd);
				usage(args);
				displayMessage("Processing Terminated");
				System.exit(1);
			}
			else
			{
				_dir = args[arg];
				displayMessage("Archive Directory set to: "+_dir);
			}
		}

		if (_dir == null)
		{
			displayMessage("Archive Directory must be specified.");
			usage(args);
			System.exit(1);
		}
	}

	/**
	 * Echoes the arguments received, if there are any, before printing the option summary.
	 */
	private void usage(String args[])
	{
		if (args.length > 0)
		{
			System.out.println("\nDataconversionEngine found these args");
			for (int i=0; i<args.length; i++)
			{
				System.out.println("Arg: "+args[i]);
			}
		}
		System.out.println("");
		System.out.println("Usage: java com.sydalia.javaperf.converter.DataConversionEngine [-debug] [-verbose");
		System.out.println("       [-port xxxx] [-log filename] [-output filename]  directory");
		System.out.println("");
		System.out.println("where options include:");
		System.out.println("\t-debug            Generate Debug messages");
		System.out.println("\t-port    portID   TCP port to use when listening for");
		System.out.println("\t                  the DataProcessingEngine connections. Ignored ");
		System.out.println("\t                  if -output specified.");
		System.out.println("\t-output  filename Writes generated XML to specified filename instead ");
		System.out.println("\t                  of to the DataProcessingEngine");
		System.out.println("\t-log     filename Generates log messages to the specified filename");
		System.out.println("");
		System.out.println("\tdirectory         Full path to directory that contains the data files.");
		System.out.println("");
	}

}
