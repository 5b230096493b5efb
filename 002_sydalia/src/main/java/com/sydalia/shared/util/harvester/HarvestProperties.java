package com.sydalia.shared.util.harvester;

import java.util.Comparator;

/**
 * This class is actually a structure which is needed for keeping
 * each of the paramaters of one harvest task seperate. 
 * One HarvestProperties per ServerProperties element.
 * 
 * @fcp.class
 *
 */
public class HarvestProperties implements Comparator<Object>
{
    private String m_sourcePath;
    private String m_destinationPath;
    private String m_dataPostfix;
    private String m_stampPostfix;
    private int m_maxFilesInFolder;
    /**
     * When true, the harvest location may only be deleted from, never added to.
     */
    private boolean m_nonUpgradedServerDeleteOnly;

    /**
     * Leaves every field null or zero, so compare on such an object returns -2.
     */
    public HarvestProperties() { }

    /**
    * Constructor
    * 
    * @fcp.name      HarvestProperties
    * 
    * @fcp.param     sourcePath @type String (the path of the source folder to transfer a folder from)
    * @fcp.param     destinationPath @type String (the path to a folder which the first folder will be placed in)
    * @fcp.param     dataPostfix @type String (the postfix of the files to be transffered)
    * @fcp.param     stampPostfix @type String (the postfix of the files that only exist in the destination that mark that 
    *                the data files were backuped successfully )
    * @fcp.param     maxFilesInFolder @type int (the maximal number of files in one folder)
    * @fcp.param     nonUpgradedServerDeleteOnly @type boolean (tells whether or not this properties relate to a server 
    *                that has infra installed on it, or just to a location owned by a server (that can be deleted, but not added to.))
    * 
    * @fcp.desc      Constructor - create one HarvestProperties which has all the data in the parameters
    * @fcp.end
    */
    public HarvestProperties(String sourcePath, String destinationPath, String dataPostfix, String stampPostfix, int maxFilesInFolder, boolean nonUpgradedServerDeleteOnly) {

        m_sourcePath = sourcePath;
        m_destinationPath = destinationPath;
        m_dataPostfix = dataPostfix;
        m_stampPostfix = stampPostfix;
        m_maxFilesInFolder = maxFilesInFolder;
        m_nonUpgradedServerDeleteOnly = nonUpgradedServerDeleteOnly;
    }
    
    /**
    * Constructor - nonUpgradedServerDeleteOnly defaults to false
    * 
    * @fcp.name      HarvestProperties
    */
    public HarvestProperties(String sourcePath, String destinationPath, String dataPostfix, String stampPostfix, int maxFilesInFolder) {
        // The location is treated as an upgraded server unless stated otherwise.
        this(sourcePath, destinationPath, dataPostfix, stampPostfix, maxFilesInFolder, false);
    }

    public String getSourcePath() {

        return m_sourcePath;
    }

    // getter for the destination path
    //------------------------------------------
    public String getDestinationPath() {

        return m_destinationPath;
    }

    // getter for the data postfix
    //----------------------------
    public String getDataPostfix() {
    
        return m_dataPostfix;
    }

    // getter for the stamp postfix
    //--------------------------------
    public String getStampPostfix() {
    
        return m_stampPostfix;
    }

    // getter for max files in folder
    //------------------------------------
    public int getMaxFilesInFolder() {
    
        return m_maxFilesInFolder;
    }

    // getter for non-upgraded server delete-only property
    //---------------------------------------------------
    public boolean getNonUpgradedServerDeleteOnly() 
    {
    	return m_nonUpgradedServerDeleteOnly;
    }
    
    
    /**
	 * @fcp.name	compare
	 * 
	 * @fcp.param	@type Object (compared object 1)
	 * @fcp.param	@type Object (compared object 2)
	 * @fcp.desc	compares between two HarvestProperties objects
	 * @fcp.return	@type int (0 if objects are equal, 1 if obj_A > obj_b, -1 if obj_A < obj_b, -2 on error)
	 * @fcp.end
	 */	
    public int compare( Object prop_A, Object prop_B )
	{
    	// A non-HarvestProperties argument throws ClassCastException here, outside the try block,
    	// instead of returning -2.
    	HarvestProperties hp_A = (HarvestProperties) prop_A;
    	HarvestProperties hp_B = (HarvestProperties) prop_B;
    	// A null field throws NullPointerException inside the try, and the method returns -2,
    	// which callers see as less than.
    	try
    	{
	    	int retVal = hp_A.getSourcePath().compareTo( hp_B.getSourcePath() );
	    	if( retVal == 0 )
	    	{
		    	retVal = hp_A.getDestinationPath().compareTo( hp_B.getDestinationPath() );
		    	if( retVal == 0 )
		    	{
			    	retVal = hp_A.getDataPostfix().compareTo( hp_B.getDataPostfix() );
			    	if( retVal == 0 )
			    	{
				    	retVal = hp_A.getStampPostfix().compareTo( hp_B.getStampPostfix() );
				    	if( retVal == 0 )
				    	{
					    	// Numbers are compared as text, so 10 sorts before 9.
					    	retVal = String.valueOf( hp_A.getMaxFilesInFolder() ).compareTo
					    	( String.valueOf( hp_B.getMaxFilesInFolder() ) );
					    	if( retVal == 0 )
					    	{
					    		retVal = net.sourceforge.retroweaver.runtime.java.lang.Boolean_.compareTo(net.sourceforge.retroweaver.runtime.java.lang.Boolean_.valueOf(hp_A.getNonUpgradedServerDeleteOnly()), net.sourceforge.retroweaver.runtime.java.lang.Boolean_.valueOf(hp_B.getNonUpgradedServerDeleteOnly()) );
					    	}
				    	}
			    	}
		    	}
	    	}
	    	// The result is reduced to -1, 0 or 1, whatever the size of the difference.
	    	if( retVal == 0 )
	    	{
	    		return 0;
	    	}
	    	else if( retVal >= 0 )
	    	{
	    		return 1;
	    	}
	    	else
	    	{
	    		return -1;
	    	}
    	}
    	catch( Exception ex )
    	{
    		return -2;
    	}
	}
}
