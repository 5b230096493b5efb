package com.sydalia.shared.util.harvester;

import java.util.Comparator;

/**
 * This class is actually a structure which is needed for keeping
 * the paramaters of all the needed servers. One ServerProp data structure
 * per server.
 * 
 * @fcp.class
 *
 */
public class ServerProperties implements Comparator<Object>
{
    /**
     * The server name alone decides equality, ordering and hash.
     */
    private String m_serverName;
    private int m_retriesNum;
    private HarvestProperties m_properties;

    public ServerProperties() { }

    /**
    * Constructor
    * 
    * @fcp.name      ServerProperties
    * 
    * @fcp.param     serverName @type String (the name of the server that the sources are taken from)
    * @fcp.param     serverPort @type int (the port number connection)
    * @fcp.param     retriesNum @type int (maximun number of retries to connect to server)
    * @fcp.param     sourcePath @type String (the path of the source folder to transfer a folder from)
    * @fcp.param     destinationPath @type String (the path to a folder which the first folder will be placed in)
    * @fcp.param     dataPostfix @type String (the postfix of the files to be transffered)
    * @fcp.param     stampPostfix @type String (the postfix of the files that only exist in the destination that mark that 
    *                the data files were backuped successfully )
    * @fcp.param     maxFilesInFolder @type int (the maximal number of files in one folder)
    * @fcp.desc      Constructor - create the Server Prop and its ElemProp, which is the object containing the harvesting
    *                properties
    * @fcp.end
    */
    public ServerProperties(String serverName, int serverPort, int retriesNum, String sourcePath, String destinationPath, 
                            String dataPostfix, String stampPostfix, int maxFilesInFolder, boolean nonUpgradedServerDeleteOnly)
    {
        m_serverName = serverName;
        m_retriesNum = retriesNum;
        m_properties = new HarvestProperties( sourcePath, destinationPath, dataPostfix, stampPostfix, maxFilesInFolder, nonUpgradedServerDeleteOnly );
    }

    public ServerProperties(String serverName, int serverPort, String sourcePath, String destinationPath, 
                            String dataPostfix, String stampPostfix, int maxFilesInFolder)
    {
        // A retry count of -1 is passed when none is given; the port is ignored.
        this( serverName, serverPort, -1, sourcePath, destinationPath, 
              dataPostfix, stampPostfix, maxFilesInFolder );
    }

    /**
    * Constructor
    * 
    * @fcp.name ServerProperties
    * 
    * @fcp.param serverName @type String (the name of the server that the sources are taken from)
    * @fcp.param serverPort @type int (the port number connection)
    * @fcp.param retriesNum @type int (maximun number of retries to connect to server)
    * @fcp.param sourcePath @type String (the path of the source folder to transfer a folder from)
    * @fcp.param destinationPath @type String (the path to a folder which the first folder will be placed in)
    * @fcp.param dataPostfix @type String (the postfix of the files to be transffered)
    * @fcp.param stampPostfix @type String (the postfix of the files that only exist in the destination that mark that 
    *                        the data files were backuped successfully )
    * @fcp.param maxFilesInFolder @type int (the maximal number of files in one folder)
    * 
    * @fcp.desc  Constructor - create the Server Prop and its ElemProp, which is the object containing the harvesting
    *            properties
    * @fcp.end
    */
    public ServerProperties( String serverName, int serverPort, int retriesNum, String sourcePath, String destinationPath, 
                             String dataPostfix, String stampPostfix, int maxFilesInFolder ) 
    {
        m_serverName = serverName;
        m_retriesNum = retriesNum;
        m_properties = new HarvestProperties( sourcePath, destinationPath, dataPostfix, stampPostfix, maxFilesInFolder );      
    }

    // getter for the server name
    //----------------------------
    public String getServerName() {
    
        return m_serverName;
    }

    // getter for the port of the server
    //----------------------------------
    public int getServerPort() {
        // for now the port number not used
        return 0;
    }

    // getter for max retries number
    //------------------------------
    public int getRetriesNum() {

        return m_retriesNum;
    }

    public HarvestProperties getProperties() {
        return m_properties;
    }

    /**
    * @fcp.name      compare
    * 
    * @fcp.param     @type Object (Compared object 1 (ServerProperties object))
    * @fcp.param     @type Object (Compared object 2 (ServerProperties object))
    * @fcp.desc      compares between two ServerProperties objects by server name
    * @fcp.return    @type int (0 if objects are equal, positive if obj1 > obj2, negative if obj1 < obj2)
    * @fcp.end
    */
    public int compare( Object obj1, Object obj2 )
    {
        ServerProperties sp1 = (ServerProperties) obj1;
        ServerProperties sp2 = (ServerProperties) obj2;
        
        // Differs from HarvestProperties.compare in returning the raw difference, not -1 or 1.
        return sp1.getServerName().compareTo( sp2.getServerName() );
    }

    // Equals
    //------------------------------------------------------------------------
    /**
    * @fcp.name      equals
    * 
    * @fcp.param     obj @type Object (Compared object (ServerProperties object))
    *
    * @fcp.desc      compares between two ServerProperties objects
    * @fcp.return    @type boolean (true if equal, false if not equal(obj <> this))
    * @fcp.end
    */
    public boolean equals(Object obj)
    {
        // A non-ServerProperties argument throws ClassCastException, and null throws
        // NullPointerException, instead of returning false.
        ServerProperties sp = (ServerProperties) obj;
        
        return this.getServerName().equals( sp.getServerName() );
    }

    // hashCode
    //------------------------------------------------------------------------
    /**
    * @fcp.name      hashCode
    * 
    * @fcp.desc      Gets the hashCode of the object's hash code. (hash code of the server name)
    * @fcp.return    @type int (The hashcode)
    * @fcp.end
    */
    public int hashCode()
    {
        // Consistent with equals, since both use only the server name.
        return getServerName().hashCode();        
    }
}
