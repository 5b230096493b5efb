package com.sydalia.infra.inventory.core;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts files with the given prefix and postfix that were last modified more than a day ago
 */
public class FileFilterByTime implements FilenameFilter
	{
	private String m_filePrefix;
	private String m_filePostfix;

	public FileFilterByTime(String filePrefix, String filePostfix)
		{
		m_filePrefix = filePrefix;
		m_filePostfix = filePostfix;
		}

	public boolean accept(File dir, String fileName)
		{
		// Names must match both prefix and postfix before the file is looked at on disk.
		if (fileName.startsWith(m_filePrefix) && fileName.endsWith(m_filePostfix))
			{
			File outputFile = new File(new StringBuffer().append(dir).append("/").append(fileName).toString());
			long now = System.currentTimeMillis();
			// 86400000 ms is 24 * 60 * 60 * 1000, one day. A file whose last-modified time can't
			// be read reports 0 and so counts as old.
			long agingFactorMilliseconds = 86400000;
			if ((now - outputFile.lastModified()) > agingFactorMilliseconds)
				{
				return true;
				}
			}

		return false;
		}
	}
