package com.sydalia.api.dataloader.inputmanagement;

import java.io.File;

/**
 * An output directory and its limits (number of files, total size; 0 for none), checked before
 * the input manager runs.
 */
public class OutputLimitParameters
{
	/**
	 * Fixed at construction. The directory is kept as given and is never resolved or checked here.
	 */
	private final File m_directory;
	private final long m_outputMaxFiles;
	private final long m_outputDirMaxSize;

	public OutputLimitParameters(File directory, long outputMaxFiles, long outputDirMaxSize)
	{
		m_directory = directory;
		m_outputMaxFiles = outputMaxFiles;
		m_outputDirMaxSize = outputDirMaxSize;
	}

	public File getDirectory()
	{
		return m_directory;
	}

	public long getOutputMaxFiles()
	{
		return m_outputMaxFiles;
	}

	public long getOutputDirMaxSize()
	{
		return m_outputDirMaxSize;
	}
}
