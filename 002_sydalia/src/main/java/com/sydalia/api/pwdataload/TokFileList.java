/*
 * Lists the files in one directory whose names match an optional prefix and a required suffix, and
 * returns them as a sorted set. The two-argument constructor leaves the prefix empty, which the
 * filter treats as matching any start.
 */
package com.sydalia.api.pwdataload;

import java.io.File;
import java.text.ParseException;
import java.util.TreeSet;

class TokFileList
{
	private File lookUpDir;
	private String m_starter, m_ender;

	/*
	 * constructor receives directory path and the file name ending to look for
	 */
	public TokFileList(String lookUpPath, String ender)
	{
		super();
		lookUpDir = new File(lookUpPath);
		m_starter = "";
		m_ender = ender;
	}

	public TokFileList(String lookUpPath, String starter, String ender)
	{
		super();
		lookUpDir = new File(lookUpPath);
		m_starter = starter;
		m_ender = ender;
	}
	
	protected void finalize() throws Throwable
	{
		lookUpDir = null;
		super.finalize();
	}

	public TreeSet<File> fileList() throws ParseException
	{
		File[] fileList = lookUpDir.listFiles(new TokFilenameFilter(m_starter, m_ender));
		
		// Files sort by their natural pathname order; paths equal under it collapse into one
		// entry.
		TreeSet<File> summaryFileList = new TreeSet<File>(new SummaryFilesComparator()); 
		int fileListLength = fileList.length;
		for(int i = 0;i < fileListLength;i++)
		{
			summaryFileList.add(fileList[i]);
		}

		return summaryFileList;
	}
}
