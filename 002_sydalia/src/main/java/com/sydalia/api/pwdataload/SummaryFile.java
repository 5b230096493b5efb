package com.sydalia.api.pwdataload;

import java.io.File;
import java.text.ParseException;
import java.util.TreeMap;

/**
 * A summary file whose name holds an instance id, a slice time and a timestamp, separated by underscores.
 */
public class SummaryFile implements Comparable
{
	protected Long fileSliceTime;
	protected Long fileInstanceID;
	protected Long fileTimestamp;
	protected File file;

	SummaryFile(File cFile) throws ParseException
	{
		file = cFile;
		analyzeFileName(cFile.getName());
	}

	/**
	 * Expects "<instanceId>_<sliceTime>_<xxx><timestamp>.<ext>"; the three characters after the
	 * second underscore are skipped. A missing underscore or dot gives a bad index, and a
	 * non-numeric field throws NumberFormatException, not ParseException.
	 */
	private void analyzeFileName(String fileName) throws ParseException
	{
		int index = fileName.indexOf("_");
		fileInstanceID = new Long(fileName.substring(0, index++));
		fileName = fileName.substring(index);			// this is the rest of the string to be analyzed
		index = fileName.indexOf("_");
		fileSliceTime = new Long(fileName.substring(0, index++));
		fileName = fileName.substring(index);			// this is the rest of the string to be analyzed
		index = fileName.indexOf(".");
		fileTimestamp = new Long(fileName.substring(3, index++));
	}

	public static TreeMap<SummaryFile, SummaryFile> getSummaryFileTreeMap(File[] fileList) throws ParseException
	{
		SummaryFile sf;

		// Keys are ordered by instance id, then slice time, then timestamp; two files with all
		// three equal keep only the later one.
		TreeMap<SummaryFile, SummaryFile> summaryFileList = new TreeMap<SummaryFile, SummaryFile>(new SummaryFilesComparator());
		int fileListLength = fileList.length;
		for(int i = 0;i < fileListLength;i++)
		{
			sf = new SummaryFile(fileList[i]);
			summaryFileList.put(sf, sf);
		}
		return summaryFileList;
	}

	public File getFile()
	{
		return file;
	}

	public int compareTo(SummaryFile sf2)
	{
		int compareResult = fileInstanceID.compareTo(sf2.fileInstanceID);
		if (compareResult == 0)
		{
			compareResult = fileSliceTime.compareTo(sf2.fileSliceTime);
			if (compareResult == 0)
			{
				compareResult = fileTimestamp.compareTo(sf2.fileTimestamp);
			}
		}
		return compareResult;
	}

	public int compareTo(Object other)
	{
		return compareTo((SummaryFile) other);
	}
}
