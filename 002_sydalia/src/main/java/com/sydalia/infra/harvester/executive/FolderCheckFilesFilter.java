package com.sydalia.infra.harvester.executive;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class is used to filter files read from the destination folders
 * by the harvester in order to find there the number of
 * files which are awaiting processing by the streams tools.
 * 
 * A file that is being harvested will not be taken 
 * into account and will not be treated a file awaiting processing. Such files there are not complete yet
 */
public class FolderCheckFilesFilter implements FilenameFilter {
	
	private String m_dataExtension;
	private String m_stampExtension;
	
	/**
	 * Constructor.
	 * @param dataExtension the extension of the data files. 
	 * @param stampExtension the extension of the stamp files.
	 */
	public FolderCheckFilesFilter(String dataExtension, String stampExtension)
	{
		m_dataExtension = dataExtension;
		m_stampExtension = stampExtension;
	}
	
	/**
		Returns true on a data file, which has both its' extension and its' stamp file.
	*/
	public boolean accept(File dir, String name) 
	{	
		// Only data files whose matching stamp file exists are counted.
		File currFile = new File(dir, name);
		
		// The extension is matched as a plain suffix, without a dot.
		if (currFile.getPath().endsWith(m_dataExtension))
		{									
			// construct the stamp file name from the data file name
			String stampFileName = currFile.getPath().substring
				(0, currFile.getPath().length() - (m_dataExtension.length() + 1)) + 
				"." + m_stampExtension;			

			// if the stamp file exist return true
			File stampFile = new File(stampFileName);
			if (stampFile.exists())
				return true ;
			else
				return false ;
		}
		
		return false ;
	}	
}
