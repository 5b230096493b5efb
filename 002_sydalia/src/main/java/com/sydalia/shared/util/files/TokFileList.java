package com.sydalia.shared.util.files;

import java.io.File;

/**
 *
 * A list of files, created by parsing an directory and returning a list
 * of string files that match the paramaters of the constructor.
 * 
 * @fcp.class
 *
 */
public class TokFileList 
{
    /**
     * The folder is listed each time fileList is called, never cached.
     */
    private File lookUpDir;
    private String starter;
    private String ender;
    private boolean isCaseSensitive;
        
    /**
    * Constructor
    * 
    * @fcp.name      TokFileList
    * 
    * @fcp.param     lookUpPath @type String (Path to the folder to look up files how are in a list)
    * @fcp.param     starter @type String (the prefix of the file name are searching for)
    * @fcp.param     ender @type String (the postfix of the file name are searching for)
    * 
    * @fcp.desc      Constructor - TokFileList is used for creating a list of files that are 
    *                found in the "lookUpPath"
    * @fcp.end
    */
    public TokFileList( String lookUpPath, String _starter, String _ender) {
        this.lookUpDir = new File( lookUpPath );
        this.starter = _starter;
        this.ender = _ender;
        // Name matching is case-insensitive by default.
        this.isCaseSensitive = false;
    }

    /**
    * Constructor
    * 
    * @fcp.name      TokFileList
    * 
    * @fcp.param     lookUpPath @type String (Path to the folder to look up files how are in a list)
    * @fcp.param     ender @type String (the string that we search for that the file name will end with)
    * 
    * @fcp.desc      Constructor - TokFileList is used for creating a list of files that are 
    *                found in the "lookUpPath"
    * @fcp.end
    */
    public TokFileList( String lookUpPath, String _ender) {
        this.lookUpDir = new File( lookUpPath );
        this.starter = "";
        // The case flag keeps its default of false, so this constructor also matches
        // case-insensitively.
        this.ender = _ender;
    }

    /**
    * Constructor
    * 
    * @fcp.name      TokFileList
    * 
    * @fcp.param     lookUpPath @type String (Path to the folder to look up files how are in a list)
    * @fcp.param     starter @type String (the prefix of the file name are searching for)
    * @fcp.param     ender @type String (the postfix of the file name are searching for)
    * @fcp.param     _isCaseSensitive @type boolean (indicate if starter and ender case sensitive or not)
    * 
    * @fcp.desc      Constructor - TokFileList is used for creating a list of files that are 
    *                found in the "lookUpPath"
    * @fcp.end
    */
    public TokFileList( String lookUpPath, String _starter, String _ender, boolean _isCaseSensitive) {
        this.lookUpDir = new File( lookUpPath );
        this.starter = _starter;
        this.ender = _ender;
        this.isCaseSensitive = _isCaseSensitive;
    }

    // Finalize - release all allocated resources
    //-----------------------------------------------------------------------
    protected void finalize() throws Throwable {

        // Clearing the field here has no effect on what gets collected; it is kept only before the
        // superclass finalize call.
        this.lookUpDir = null;

        super.finalize();
    } 

    /**
    * @fcp.name      fileList
    * 
    * @fcp.return    @type File[] (The list of the matching files)  
    * @fcp.desc      This function returns the list of all the files that are 
    *                in the 'lookUpPath' and matchs the 'starter'/'ender'
    * @fcp.end
    */
    public File[] fileList() {
        // Returns null, not an empty array, when the folder does not exist or cannot be read.
        return this.lookUpDir.listFiles( new TokFilenameFilter(this.starter, this.ender, this.isCaseSensitive) );
    }
}
