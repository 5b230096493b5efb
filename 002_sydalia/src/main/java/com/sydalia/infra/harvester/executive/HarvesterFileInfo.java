/*
 * Holds the name, folder, size, creation time and harvest properties of one file. An instance also
 * serves as a Comparator that orders files by creation time, oldest first. equals and hashCode use
 * only the file name, so two entries for the same name in different folders or with different
 * times count as equal, e.g. in a set. fileName must be set before equals or hashCode is called.
 */
package com.sydalia.infra.harvester.executive;

import com.sydalia.shared.util.harvester.HarvestProperties;

import java.util.Comparator;

/* Harvester File Info class-
 * Keeps File relevant data
 * Implements the Comparator interface for file creation date comparisons
 */
class HarvesterFileInfo implements Comparator<HarvesterFileInfo>
{  
	private String fileName;
	private String fileFolder;
	private long   fileSize;
	private long   fileCreated;
	HarvestProperties fileHarvestProp;
	
	// Constructor
	public HarvesterFileInfo()
	{}
	
	// Setters
	public void setFileName(String fname)
	{
		fileName = fname;
	}
	
	public void setFileFolder(String ffolder)
	{
		fileFolder = ffolder;
	}
	
	public void setFileSize(long fsize)
	{
		fileSize = fsize;
	}
	
	public void setFileCreated(long fcrated)
	{
		fileCreated = fcrated;
	}
	
	public void setHarvestProp(HarvestProperties harvestProp)
    {
	    fileHarvestProp = harvestProp;
    }

    // Getters
	public String getFileName()
	{
		return fileName;
	}
	
	public String getFileFolder()
	{
		return fileFolder;
	}

	public long getFileSize()
	{
		return fileSize;
	}
	
	public long getFileCreated()
	{
		return fileCreated;
	}
	
	public HarvestProperties getHarvestProperties()
    {
	    return fileHarvestProp;
    }

	// Comparator method implementation
    public int compare(HarvesterFileInfo obj1, HarvesterFileInfo obj2)
    {
    	HarvesterFileInfo fInfo1 = obj1;
    	HarvesterFileInfo fInfo2 = obj2;
    	
    	// File date comparison
    	Long created1 = new Long(fInfo1.getFileCreated());
    	Long created2 = new Long(fInfo2.getFileCreated());
    	
		// Long.compareTo avoids the overflow a subtraction could hit; created times 100 and 200
		// give a negative result, so the older file sorts first.
		return created1.compareTo(created2);
    }

    // File Names equality
    public boolean equals(Object fileInfo)
    {
	    // Casts without a type check and compares names only; folder, size and time are ignored.
	    return fileName.equals(((HarvesterFileInfo)fileInfo).fileName);
    }
    
    // File name hash code
    public int hashCode()
    {
    	// Hashes the name alone to stay consistent with equals.
    	return fileName.hashCode();
    }
    
} // HarvesterFileInfo
