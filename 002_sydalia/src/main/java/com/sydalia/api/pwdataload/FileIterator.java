/*
 * Iterates the files that TokFileList lists for a directory, name prefix and suffix, in the sorted
 * pathname order of a TreeSet.
 */
package com.sydalia.api.pwdataload;

import java.io.File;
import java.text.ParseException;
import java.util.Iterator;
import java.util.TreeSet;

public class FileIterator implements Iterator 
{
		
	Iterator<File> iter;
	
	
	public FileIterator( String path, String prefix, String suffix )
			throws ParseException 
	{
		TokFileList tokList = new TokFileList(path, prefix, suffix );
		TreeSet<File> summaryFileTreeSet = tokList.fileList();
		
	     iter = summaryFileTreeSet.iterator();
		
	}
	
	public boolean hasNext()
	{
		return iter.hasNext();
	}
	
	public File nextFile()
	{
		return iter.next();
	}
	
	public void remove()
	{
		iter.remove();
	}

	/**
	 * Returns the same File as nextFile, typed as Object to satisfy the raw Iterator interface.
	 */
	public Object next() 
	{
		return nextFile();
	}

}
