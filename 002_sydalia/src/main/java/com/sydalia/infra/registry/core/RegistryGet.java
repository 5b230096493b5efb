/*
 * Answers a registry get request by walking the request path from the registry root on disk,
 * treating leading segments as directories until one names an .xml file. Depending on where the
 * path stops, doGetLogic returns a directory tree built by getListOfRegistryFileData, the whole
 * parsed file from getFileContent, or a single element that getContentFromFileAndPath finds
 * through getRegistryXmlFile. execute turns any PssInternalException into an error element, so
 * each outcome comes back as an Element. directoryDeleter, isValid and createPath return true
 * without checking anything, and printResult writes an element to standard output.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.RegistryUtils;
import com.sydalia.shared.util.registry.ReqParameters;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.jdom.Element;

public class RegistryGet extends RegistryFileSystem {

    /** Logger */
    private static Logger m_logger = RegistryLogger.getLogger();

    /**
     * Class constructor.
     *
     * @param regReq RegistryRequest
     * @param version String
     */
    public RegistryGet(RegistryRequest regReq, String version) {
        super(regReq);
    }

    /**
     * Tests if the given path is file or not.
     *
     * @param filePath String
     *
     * @return boolean
     */
    public synchronized boolean isFile(String filePath) {
        // An exception while resolving the path counts as a file, so the walk goes on to parse it.
        try {
            return isFile(LockingEngine.get(filePath));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Tests if the given path is directory or not.
     *
     * @param dirPath String
     *
     * @return boolean
     */
    public synchronized boolean isDir(String dirPath) {
        // An exception here yields false, so the segment is not treated as a directory.
        try {
            return isDir(LockingEngine.get(dirPath));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Executes get request.
     * <p>
     *
     * @return Element Get request result - success or failure with explanation
     *               of error.
     *
     * @throws PssInternalException Throws exceptions from deep.
     */
     public synchronized Element execute() throws PssInternalException {

    	 // InfraExceptions raised by the walk and deeper PssInternalExceptions are both converted
    	 // here, keeping their error numbers such as 11164 or 11183.
    	 try {
    		 return doGetLogic();
    	 }	catch (PssInternalException e) {
    		 return ReqParameters.getErrorElement(e, m_logger);
    	 }
    	 
     }

     private Element doGetLogic() throws PssInternalException {

         String currentToken = null;
         Element result = null;

         /*validate our path*/

         if (m_registryReq.getPath().equals("")) {

        	 // An empty path is rejected with error 11164 before the path is normalised.
        	 throw new InfraException(11164, "Failed to get from registry. The path parameter value is empty.");
         }

         // Backslashes become forward slashes so the tokenizer below splits Windows-style paths on
         // "/" as well.
         m_registryReq.setPath(m_registryReq.getPath().replace('\\', '/'));
         m_registryReq.setPath(RegistryUtils.convertToValidRegistryPath(m_registryReq.getPath()));

         // StringTokenizer skips empty segments. If the path yields no tokens at all, the loop
         // never runs and null is returned.
         StringTokenizer strToken = new StringTokenizer(m_registryReq.getPath(),"/",false);
         String currentPath = CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH);

         while (strToken.hasMoreTokens()) {
             try {
                 currentToken = strToken.nextToken();
                 currentPath = currentPath.concat(currentToken);

             } catch (NoSuchElementException e) {

                 return result;
             }
             // Example: for "conf/net/host", where conf is a directory and net.xml exists, conf is
             // extended with "/". net then takes the file branch with host still pending, and the
             // element host from net.xml is returned.
             if (isDir(currentPath) && strToken.hasMoreElements()) {

                 currentPath = currentPath.concat("/");

                 continue;
             }

             if (isDir(currentPath) && !strToken.hasMoreElements()) {

                 return getDirContents(currentPath);
             }

             // The tokenizer itself is handed over, and getContentFromFileAndPath drains the
             // tokens that remain.
             if (isFile(currentPath.concat(".xml")) && strToken.hasMoreElements()) {
                 return getContentFromFileAndPath(currentPath, strToken);
             }

             if (isFile(currentPath.concat(".xml")) && !strToken.hasMoreElements()) {
                 return getFileContent(currentPath);
             }

             // A segment that is neither a directory nor an .xml file stops the walk with error
             // 11183, reporting the normalised request path.
             InfraException exception = new InfraException(null, "Failed to get registry data ." + "path "+ m_registryReq.getPath() + " doesn't exists ." );
             exception.setErrorNumber(11183);
              exception.setParameter("path", m_registryReq.getPath());

             throw exception;
         }
         return result;
     }

     private Element getFileContent(String currentPath) throws PssInternalException {

         Element rootNode = null;
         m_logger.fine("Start Getting all parameters from registry file...");
         try {
             // The whole parsed root element is returned. Parse failures keep any error number
             // they already carry and otherwise get 11173.
             rootNode = Utils.parseFile(currentPath.concat(".xml"));
         } catch (Exception e) {

             m_logger.log(Level.FINE, "-1", "Error in get registry file "+ m_registryReq.getPath() + " request :Failed to Get all parameters from registry file ", null, e);
             InfraException exception = new InfraException(e, "Failed to get registry file !" + "path :" + m_registryReq.getPath());
             exception.setErrorNumberIfNotSet(11173);
             exception.setParameter("path", m_registryReq.getPath());

             throw exception;
         }

         return rootNode;
     }

     private Element getContentFromFileAndPath(String currentPath, StringTokenizer strToken) throws PssInternalException {

         Element result = null;
         Element rootNode = null;
         LinkedList<String> elementList = new LinkedList<String> ();

         String currentElement = null;

         m_logger.fine("Getting parameters from registry file");

         // The remaining segments become element names looked up below the file's root, one level
         // per name.
         while (strToken.hasMoreTokens()) {

             currentElement = strToken.nextToken();
             elementList.add(currentElement);
         }

         try {
             rootNode = Utils.parseFile(currentPath.concat(".xml"));

         } catch (Exception e) {
             m_logger.log(Level.SEVERE, "1000330", null, new Object[] { m_registryReq.getPath() }, e);
             InfraException exception = new InfraException(e, "Failed to get a branch/parameter from a registry file " + m_registryReq.getPath());
             // setErrorNumberIfNotSet keeps a number already set by the parse failure and falls
             // back to 11174 only when none is set.
             exception.setErrorNumberIfNotSet(11174);
             exception.setParameter("path", m_registryReq.getPath());
             exception.setLogData("1000330", new Object[] { m_registryReq.getPath() });

             throw exception;
         }

         result = getRegistryXmlFile(rootNode, elementList.toArray(), 0);

         // A null from getRegistryXmlFile means some name on the path was not found, which is
         // reported as 11183.
         if (result == null) {

             InfraException exception = new InfraException(null, "No data exists in registry file ! path  " + m_registryReq.getPath());
             exception.setErrorNumber(11183);
             exception.setParameter("path", m_registryReq.getPath());

             throw exception;
         }

         return result;
     }

     private Element getDirContents(String currentPath) throws PssInternalException {

         m_logger.fine("Getting list of data from registry files !!");

         // The File is built directly rather than through LockingEngine. It is passed with a null
         // parent, so the aggregate element is named after this directory.
         File registryDir = new File(currentPath);
         try {

        	 Element root = null;
             return getListOfRegistryFileData(registryDir, root);

         } catch (Exception e) {
        	 InfraException exception = new InfraException(e, "Failed to get registry data of a directory and it's sub-directory!!" );
        	 // Keeps error 11182 from an empty directory and any other inner error number; only
        	 // failures without a number become 11175.
        	 exception.setErrorNumberIfNotSet(11175);
        	 exception.setParameter("path", currentPath);
        	 exception.setLogData("1000329", new Object[] { currentPath });

        	 throw exception;
         }
     }

    /**
     * Gets a parameter/element from xml file.
     *
     * @param rootNode Roote node
     * @param elementList List of elements values.
     * @param i int
     *
     * @return Element requested parameter/element
     */

     public Element getRegistryXmlFile(Element rootNode, Object [ ] elementList, int i) {

         // Each level matches elementList[i] against the children of rootNode, so index 0 names a
         // child of the file's root. The walk stops when i equals the list length and the current
         // node has the last name, and that node is returned still attached to the parsed tree.
         // Example: [host, port] descends from the root to host (i=1) and then to port (i=2), and
         // port is returned.
         Element childElement = null;
         int length = elementList.length;

         if (rootNode.getName().equals(elementList [length - 1]) && i == length) {

             return rootNode;
         }

         if (!rootNode.getChildren().isEmpty()) {

             if ((childElement = rootNode.getChild((String) elementList [i])) == null) {

            	 // A missing child ends the search with null.
            	 m_logger.fine("Get request :Parameter or list of parameters does'nt exist in registry !!!!");
                 rootNode = null;

                 return null;
             }

             rootNode = getRegistryXmlFile(childElement, elementList, i + 1);

         } else {

             // A node with no children reached before the last name means the path runs past a
             // leaf, so null is returned.
             if (i != (length - 1)) {

            	 m_logger.fine("Get request: Parameter dont have value !!!");

                 return null;
             }

             if (!rootNode.getText().equals(null)) {

                 return null;
             }
         }
         return rootNode;
     }

    /**
     * Gets list of all data from registry files by given registry path.
     *
     * @param registryDir Registry directory.
     * @param AllDirData Directroy data.
     *
     * @return Element Requested list of all data from registry request files.
     *
     * @throws PssInternalException Transition of deep exceptions.
     */
     public Element getListOfRegistryFileData(File registryDir, Element AllDirData) throws PssInternalException {

         // Without a parent, a new element named after the directory's last path segment becomes
         // the root of the result. Recursive calls pass the sub-directory's element, so its files
         // attach there.
         Element AllRegistryDirData = AllDirData; //create directory node which connect all diretory xmlRootNodes

         if (AllRegistryDirData == null) //no parent node given: create one named after the directory
         {
        	 AllRegistryDirData = getLastToken(registryDir.getAbsolutePath());
         }

         File[] ChildrenFileList = registryDir.listFiles();

         // An empty directory raises 11182. Inside a sub-directory recursion the caller catches
         // it, while an empty top-level directory reaches the client as that error.
         if (ChildrenFileList.length == 0) {

             m_logger.fine("No files where under the requested directory "+ registryDir.getAbsolutePath() + ".!!");

             InfraException exception = new InfraException(11182, "No data exists in the registry directory "
                                                  + registryDir.getAbsolutePath() + "");
             exception.setParameter("path", registryDir.getAbsolutePath());

             throw exception;
         }

         int numOfChildren = ChildrenFileList.length;
         for (int i = 0; i < numOfChildren; i++) {
             if (ChildrenFileList [i].isFile()) {
                 try {
                     String absPath = ChildrenFileList [i].getAbsolutePath();
                     // Compares the last four characters case-insensitively, so a.XML is parsed as
                     // well. Other files are skipped, and only those not ending in .status are
                     // logged.
                     if (absPath.substring(absPath.length() - ".xml".length()).compareToIgnoreCase(".xml") != 0) {
                         if (!absPath.endsWith(".status")) {
	                         m_logger.fine("Found unknown file under the registry: "+ absPath);
                         }
                         continue;
                     }

                     Element rootNode = Utils.parseFile(absPath);
                     // A null parse result is logged and skipped rather than failing the whole
                     // listing.
                     if (rootNode == null) {
                         m_logger.fine("Get all registry data from file failed ! path : " + absPath
                                       + ". file doesn't exists !! continueing process next file in registry....  ");
                         continue;
                     }
                     // detach() removes the root from its parsed document first, because JDOM
                     // rejects adding an element that already has a parent. The last listed entry
                     // returns at once, which gives the same result as finishing the loop.
                     if (i != (numOfChildren - 1)) {

                         AllRegistryDirData.addContent(rootNode.detach());
                     } else {

                         AllRegistryDirData.addContent(rootNode.detach());
                         return AllRegistryDirData;
                     }
                 } catch (Exception e) {

                	 InfraException exception = new InfraException(e,"Failed to get registry directory data! ");
                	 exception.setErrorNumberIfNotSet(11175);
                	 exception.setParameter("path", m_registryReq.getPath());

                	 throw exception;
                 }
             } else if (ChildrenFileList [i].isDirectory()) {

                 try {
                     // Each sub-directory becomes a child element named after its folder. It is
                     // attached before the recursion fills it, so it stays in the result even when
                     // that recursion throws 11182. Example: conf holding a.xml (root a) and
                     // sub-directory net with b.xml gives conf containing a and net, with b inside
                     // net, in the order listFiles returns the entries.
                     Element newEntryNode = getLastToken(ChildrenFileList [i].getAbsolutePath());

                     AllRegistryDirData.addContent(newEntryNode);

                     getListOfRegistryFileData(ChildrenFileList [i], newEntryNode);

                 } catch (Exception e) {

                	 InfraException exception = new InfraException(e, "Failed to get registry directory data! ");
                     exception.setErrorNumberIfNotSet(11175);
                     exception.setParameter("path", m_registryReq.getPath());
                     // an empty sub-directory is skipped
                     if (exception.getErrorNumber() != 11182) {

                         // Any other failure in a sub-directory aborts the whole listing, with log
                         // data 1000331.
                         exception.setLogData("1000331", new Object[] { m_registryReq.getPath() });
                         throw exception;
                     }
                 }
             }
         }

         return AllRegistryDirData;
     }

    /**
     * Gets last token of given path.
     *
     * @param currentPath Current path
     *
     * @return Element XML name of last part of path.
     */
    private Element getLastToken(String currentPath) {
        Element lastToken = null;
        int lastSlashPosition = 0;
        int length = 0;
        // Takes the text after the last slash once backslashes are normalised; for example
        // "C:\reg\conf" gives conf, which is then made a valid XML element name. A path with no
        // slash is used whole.
        currentPath = currentPath.replace('\\', '/');
        length = currentPath.length();
        lastSlashPosition = currentPath.lastIndexOf('/');
        lastToken = new Element(RegistryUtils.convertToValidXMLElementName(currentPath.substring((lastSlashPosition + 1), length)));

        return lastToken;
    }



	  /**
	   * Check if it is possible or required to delete the directory specified.
	   * 
	   * @param dir
	   * @return always true
	   */
	   public boolean directoryDeleter(File dir) {
	
	       // Returns true for every directory without examining it.
	       return true;
	  }
	
	   /**
	    * For get operation - no validation is done as we know the path is already exist.
	    * 
	    * @param value String
	    * @param isElementName boolean
	    * @return true
	    */
	  
	   public boolean isValid(String value, boolean isElementName) {
	   
		   //No validation is needed for get - the path is already exist
		   return true;
	   }

	   /**
	    * For get operation - no need for creating paths.
	    * 
	    * @param path String
	    * @return true
	    */
	  
	   public boolean createPath(String path) {
	   
		   //creating path is not needed for get
		   return true;
	   }
	   
	  public void printResult(Element result)
	  {
	      
	      try {
	          
	          // A PssInternalException while printing is caught and ignored, so a failed print
	          // reports nothing.
	          new XmlPrinter(result).print(System.out);
	      }
	      catch (PssInternalException e) {}
	  }
}
