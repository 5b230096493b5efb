/*
 * Handles a registry delete request by walking a slash-separated path from the registry root on
 * disk. Each segment names a directory until one names an .xml file, and any segments after that
 * name nested elements inside that file. execute wraps doDeleteLogic and turns a thrown
 * PssInternalException into an error element, so the caller always gets an Element back. Depending
 * on where the path ends, doDeleteLogic removes a whole directory tree, removes a single .xml file
 * through deleteFile, or removes one element through deleteRegistryXMLFile and then rewrites the
 * file. isFile and isDir resolve paths through LockingEngine, and isValid accepts every name.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.RegistryUtils;
import com.sydalia.shared.util.registry.ReqParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * This class execute deletion of a whole branch, a parameter or a file at the registry.
 *
 */
public final class RegistryDelete extends RegistryFileSystem {

    /**
     * Class constructor
     *
     * @param regReq RegistryRequest
     */
    public RegistryDelete(RegistryRequest regReq) {
        super(regReq);
    }

    /** Logger */
    private static Logger m_logger = RegistryLogger.getLogger();

    /**
     * Delete given file.
     *
     * @param fileName String
     *
     * @return boolean True if deletion succeeded, false otherwise
     */
    private synchronized boolean deleteFile(String fileName) {
        // Returns true only when the file was actually deleted. A failed delete and a
        // PssInternalException from the locking layer both give false, which the caller turns into
        // error 11154.
        try {
            SafeFile fileToBeDeleted = LockingEngine.get(fileName);

            // The file is guarded both by the monitor of its SafeFile and by its own lock(). The
            // finally block releases that lock whether delete returns false, succeeds or throws.
            synchronized (fileToBeDeleted) {
                fileToBeDeleted.lock();
				try {
	                // addIndication runs before the delete and runs again only after a successful
	                // one, so a failed delete leaves a single call.
	                Utils.addIndication(fileName);
	                if (fileToBeDeleted.delete()) {
	                	Utils.addIndication(fileName);
	                	return true;
	                }
                } finally {
					fileToBeDeleted.unLock();
                }
            }
            m_logger.fine("Failed to delete file :" + fileName);

            return false;
        } catch (PssInternalException se) {
        	m_logger.log(Level.WARNING, "1000322", null, new Object[] { fileName }, se);

            return false;
        }
    }

    /**
     * Execute deletion request of a whole branch, a parameter or a file at the registry by given
     * path.
     * <p>
     * At end process, element is updated with results of delete request.
     *
     * @return Element Result of delete request - success or failure with explanation of error in
     *         case of failure.
     *
     * @throws PssInternalException Throws exeptions from deep.
     */
     public synchronized Element execute() throws PssInternalException {

    	 // Every PssInternalException from the delete logic, including the InfraExceptions
    	 // carrying registry error numbers, becomes an error element, so success and failure both
    	 // come back as an Element.
    	 try {
    		 return doDeleteLogic();
    	 }	catch (PssInternalException e) {
    		 return ReqParameters.getErrorElement(e, m_logger);
    	 }
    }

     private Element doDeleteLogic() throws PssInternalException {

         String currentToken = null;
         String currentElement = null;
         String fileToBeDeleted = null;
         String result = null;
         LinkedList<String> elementList = new LinkedList<String> ();
         Element rootNode = null;

         /* Path value is empty */
         if (m_registryReq.getPath().equals("")) {
        	 // An empty path is rejected with error 11166 before any normalisation is done.
        	 m_logger.fine("Error in getting from registry: Path value is null !!");
        	 throw new InfraException(11166, "Failed to delete from registry . the path parameter value is empty.");
         }

         // Backslashes are turned into forward slashes first, so that Windows-style paths split on
         // the same "/" delimiter the tokenizer uses below.
         m_registryReq.setPath(m_registryReq.getPath().replace('\\', '/'));

         /* validate our path */

         m_registryReq.setPath(RegistryUtils.convertToValidRegistryPath(m_registryReq.getPath()));

         try {
				// In the main JVM, a request arriving on a thread other than the main thread is
				// answered with success without touching disk, unless RegistryProxySpecificFiles
				// recognises the path. If this check throws, the warning is logged and deletion
				// proceeds normally.
				if (!MainThread.isMainThread() && MainThread.isMainJvm() // JVM is main infra service
						&& !RegistryProxySpecificFiles.isSpecificRegistry(m_registryReq.getPath())) {
					return ReqParameters.getSucceededElement("No need to delete the delete was done in the main!");
				}
			} catch (PssInternalException e) {
				m_logger.warning(e);
			}

         // With returnDelims false, StringTokenizer skips empty segments, so "a//b" and "/a/b/"
         // both yield just the tokens a and b.
         StringTokenizer strToken = new StringTokenizer(m_registryReq.getPath(),"/",false);
         // Tokens are appended to this root path with no separator before the first one. A "/" is
         // added only after segments found to be directories.
         String currentPath = CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH);

         while (strToken.hasMoreTokens()) {

             currentToken = strToken.nextToken();
             currentPath = currentPath.concat(currentToken);

             // Example: for path "conf/net/host/port", where conf is a directory and net.xml
             // exists, conf gets a trailing slash here. net then matches the .xml branch with
             // tokens left, and host and port become element names inside net.xml.
             if (isDir(currentPath) && strToken.hasMoreElements()) {

                 currentPath = currentPath.concat("/");
                 continue;
             }

             // A directory that is the last segment is removed together with its contents. A
             // directory that cannot be written is refused with error 11177 before anything is
             // deleted.
             if (isDir(currentPath) && !strToken.hasMoreElements()) {

                 m_logger.fine("Start to delete directory from registry.....");
                 File dirToBeDeleted = LockingEngine.get(currentPath);
                 if (!dirToBeDeleted.canWrite()) {

                     m_logger.fine("Can't access directory "+ currentPath + "!!(directory is read only)");

                     InfraException exception = new InfraException(null, "Failed to delete directory from registry ! the directory has read only privilages.");
                     exception.setErrorNumber(11177);
                     exception.setParameter("path", currentPath);
                     throw exception;
                 }
                 try {
                     Utils.directoryDeleter(dirToBeDeleted);
                     dirToBeDeleted = null;

                     return ReqParameters.getSucceededElement("Succeed to delete directory from registry !");
                 } catch (InfraException e) {
                     // Failures inside Utils.directoryDeleter are logged as SEVERE and rethrown
                     // under the same error number 11177, chaining the original exception.
                     m_logger.log(Level.SEVERE, "1000328", null, new Object[] { currentPath }, e);
                     InfraException exception = new InfraException(e, "Failed to delete directory from registry ! the directory has read only privilages.");
                     exception.setErrorNumber(11177);
                     exception.setParameter("path", currentPath);
                     exception.setLogData("1000328", new Object[] { currentPath });
                     throw exception;
                }
             }

             // The .xml suffix is added only for the file check and the delete, so the path
             // segment itself never carries an extension.
             if (isFile(currentPath.concat(".xml")) && !strToken.hasMoreElements()) {
                 m_logger.fine("Deleting  file from registry... ");
                 fileToBeDeleted = currentPath.concat(".xml");
                 if (!deleteFile(fileToBeDeleted)) {
                     m_logger.fine("Error in delete registry file  :" +fileToBeDeleted + ":delete registry file failed !! ");
                     InfraException exception = new InfraException(null, "Failed to delete registry file :" + fileToBeDeleted+ " !");
                     exception.setErrorNumber(11154);
                     exception.setParameter("path", currentPath);
                     throw exception;
                  }

                 return ReqParameters.getSucceededElement("delete registry file " + fileToBeDeleted + " succeeded !!");
             }

             // This branch consumes every remaining token. Once the element is removed and the
             // file rewritten, the continue ends the loop and the method returns a plain success
             // element.
             if (isFile(currentPath.concat(".xml")) && strToken.hasMoreElements()) {
                 m_logger.fine("Starting to delete from file... \n");
                 while (strToken.hasMoreTokens()) {

                     currentElement = strToken.nextToken();
                     elementList.add(currentElement);
                 }
                 try {
                     rootNode = Utils.parseFile(currentPath.concat(".xml"));
                  } catch (InfraException e) {
                     m_logger.log(Level.FINE, "-1", "Failed to delete registry file :" + currentPath.concat(".xml"), null, e);
                     InfraException exception = new InfraException(e, "Failed to delete registry file :" + currentPath.concat(".xml") + "!");
                     exception.setErrorNumber(11176);
                     exception.setParameter("path", currentPath);
                     throw exception;
                  }
                 // A null result from Utils.parseFile is treated like a missing file and reported
                 // as error 11181.
                 if (rootNode == null) {
                     m_logger.fine("Delete registry data from file failed ! path : " + currentPath +". file doesn't exists !!");

                     InfraException exception = new InfraException(null,"Delete registry data from file failed ! path : " + currentPath +". file doesn't exists !!");
                     exception.setErrorNumber(11181);
                     exception.setParameter("path", currentPath);
                     throw exception;

                 }
                 result = deleteRegistryXMLFile(rootNode, elementList.toArray(), 0);

                 // Any result other than "0" is a numeric error code, such as 11183 when a named
                 // element is absent, and it becomes the exception's error number.
                 if (!"0".equals(result)) {

                     InfraException exception = new InfraException(null, "no data exit");
                     exception.setErrorNumber(Integer.valueOf(result).intValue());
                     exception.setParameter("path", currentPath);

                     throw exception;
                 }
                 try {
                     // The modified tree is written back to the same file through its
                     // LockingEngine handle. A FileNotFoundException here is logged and still
                     // reported as success, while any other failure becomes error 11154.
                     Utils.writeFile(LockingEngine.get(currentPath.concat(".xml")), rootNode, false);
                 } catch (FileNotFoundException e) {
                     m_logger.log(Level.FINE, "-1", "file not found .Path:" + currentPath.concat(".xml"), null, e);

                     return ReqParameters.getSucceededElement();
                 } catch (Exception e) {
                     m_logger.log(Level.FINE, "-1", "Failed to delete registry file :" + currentPath.concat(".xml"), null, e);

                      InfraException exception = new InfraException(e, "Registry file :" + currentPath.concat(".xml") + "not found !");
                      exception.setErrorNumber(11154);
                      exception.setParameter("path", currentPath);
                      throw exception;
                 }
                 continue;
             }
             // Reached when a segment is neither a directory nor an existing .xml file, whether or
             // not more tokens follow.
             m_logger.log(Level.FINE, "1000328", null, new Object[] { currentPath.concat(".xml") });

             InfraException exception = new InfraException(null, "Failed to delete registry file :" +  currentPath.concat(".xml")+ " , file doesn't exists!");
             exception.setErrorNumber(11181);
             exception.setParameter("path", currentPath);
             throw exception;
         }

          return ReqParameters.getSucceededElement();
     }

    /**
     * Deletes registry data file.
     *
     * @param rootNode Root node element of registry file
     * @param elementList Elements and parameters names
     * @param i Current index.
     *
     * @return String "0" if operation succeeded, string of error code otherwise
     */
     public String deleteRegistryXMLFile(Element rootNode, Object [ ] elementList, int i) {

         // Descends one name per recursion level starting at index 0, so elementList[0] names a
         // child of the file's root element, not the root itself. Example with [host, port]: the
         // root's child host is found at i=0, its child port at i=1, and at i=2 the name matches
         // and port is removed from host's content.
         Element childElement = null;
         Element parentElement = null;

         // The last name in the list is the target. A node with that name is removed only once
         // every name on the path has been descended, so it is at the matching position. This
         // assumes elementList is non-empty.
         int length = elementList.length;
         if (i == length && rootNode.getName().equals(elementList [length - 1])) {
             parentElement = (Element) rootNode.getParent();
             parentElement.getContent().remove(rootNode);

             return "0";
         }

         if (!rootNode.getChildren().isEmpty()) {
             // A missing child at any level stops the walk and returns error code 11183 as a
             // string.
             if ((childElement = rootNode.getChild((String) elementList [i])) == null) {

                 return String.valueOf(11183);
             }

             return deleteRegistryXMLFile(childElement, elementList, i + 1);
         }

         return "0";
     }


    /**
     * Tests if given path is file or not.
     *
     * @param fileName String
     *
     * @return boolean
     */
    public synchronized boolean isFile(String fileName) {
        // Any exception while resolving the path through LockingEngine makes this return true, so
        // the path is treated as a file.
        try {
            return isFile(LockingEngine.get(fileName));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Tests if the given path is directory or not.
     *
     * @param dirName String
     *
     * @return boolean
     */
    public synchronized boolean isDir(String dirName) {
        // Unlike isFile, an exception here yields false, so the segment is not treated as a
        // directory.
        try {
            return isDir(LockingEngine.get(dirName));
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
	 * For delete operation - we valid any registry path\components\file\folder name.
	 * 
	 * @param value String
	 * @param isElementName boolean
	 * @return boolean
	 */  
    public boolean isValid(String value, boolean isElementName) {
    	//Delete - no validation
    	return true;
    }

}
