package com.sydalia.infra.registry.sync;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.RegistryUtils;

import java.io.File;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * class to be used for quick sync after update of singe registry file
 * from proxy (or focal)
 * 
 * all static methods.
 *
 */
public class QuickRegistryFileSync
{
    
    /**
     * send the sync (or delete) of the file to the proxy.
     * 
     * @param registryPath
     *            registry file to work on
     * @param proxyId
     *            proxy id to send update to
     * @param isDelete
     *            pass true to sync delete of file
     * @param ignoreErrors
     *            pass true to ignore errors and not cause return XML with
     *            errors
     * @throws PssInternalException
     */
    public static void syncFileToProxy(String registryPath, int proxyId, boolean isDelete, boolean ignoreErrors) throws PssInternalException
    {
        try
	    {
	        RegistryProxySync proxySync = new RegistryProxySync(proxyId);
	        
	        if(isDelete)
	        {
		        proxySync.addDeleteFileToRequest(registryPath);
	        }
	        else
	        {
		        // Proxy-specific files are sent flagged so the proxy copy is taken from its
		        // specific location.
		        boolean specificRegistry = RegistryProxySpecificFiles.isSpecificRegistry(registryPath);
		        proxySync.addSyncFileByRegistryPath(registryPath, specificRegistry);
	        }
	        
	        proxySync.sendRequestToProxy();
	    }//try
	    catch(Throwable t)
	    {
	        // With ignoreErrors the failure is only logged, so a loop over many proxies continues
	        // past one that fails.
	        if(!ignoreErrors)
	        {
		        throw new InfraException(t,	"registry sync failed");
	        }
		    else
		    {
		        //ignoring errors
		        SetupLogger.getLogger().warning("1002055", "failed sync registry, ignoring", null, t);
		    }//else
	    }//catch
    }//syncFileToProxy
    
    
    /**
     * find the registry file holding the path and sync it to the proxy.
     * 
     * @param filePath
     *            file path to work on.
     * @param proxyId
     *            proxy id to send update to
     * @param ignoreErrors
     *            pass true to ignore errors and not cause return XML with
     *            errors
     * @throws PssInternalException
     */
    public static void syncFileToProxyByPath(String filePath, int proxyId, boolean ignoreErrors) throws PssInternalException
    {
        // The file path is first mapped to a proxy-specific path if one exists, then trimmed to
        // its registry file.
        String registryPath = getRegistryFileFromPath(filePath, proxyId);
	    syncFileToProxy(registryPath, proxyId, false, ignoreErrors);
    }//syncFileToProxyByPath
    
    /**
     * get file path from registry
     * @throws PssInternalException
     */
    public static String getRegistryFileFromPath(String registryPath, int proxyId) throws PssInternalException
    {
        // see if there is a proxy specific file by the same name
        String filePath = RegistryProxySpecificFiles.changeToSpecificPath(registryPath, proxyId);
        return getRegistryFileFromPath(filePath);
    }//getRegistryFileFromPath
    
    
    /**
     * get the path and return its desired location on the registry
     * truncated for the file part and without the '.xml' part.
     * @throws PssInternalException 
     */
    public static String getRegistryFileFromPath(String registryPath) throws PssInternalException
    {
        // clean input 
        registryPath = RegistryProxySpecificFiles.fixRegistryPath(registryPath);
        String ret = "";
        // Walks the path one segment at a time and stops at the first segment that is a ".xml"
        // file and not a folder.
        StringTokenizer tokens = new StringTokenizer(registryPath, "/");
        while(tokens.hasMoreTokens())
        {
            // Each segment is converted to a valid XML element name, matching how registry files
            // are named on disk.
            ret = ret + "/" + RegistryUtils.convertToValidXMLElementName(tokens.nextToken());
            File file1 = new File("./products/i3fp" + ret);
            // E.g. "/registry/a/b/c" with "./products/i3fp/registry/a/b.xml" present returns
            // "/registry/a/b"; with no match the whole converted path is returned.
            if(!file1.isDirectory() && new File("./products/i3fp" + ret +".xml").isFile())
                return ret;
        }//while()
        return ret;
    }
    
    
    /**
     * send the sync (or delete) of the file to all proxies
     * 
     * @param registryPathForFile
     *            file path to work on
     * @param isDelete
     *            pass true to sync delete of file
     * @param ignoreErrors
     *            pass true to ignore errors and not cause return XML with
     *            errors
     * @throws PssInternalException
     */
    public static void syncFileToAllProxies(String registryPathForFile, boolean isDelete, boolean ignoreErrors) throws PssInternalException
    {
        // Proxies are handled one after another; unless errors are ignored, the first failure
        // stops the rest.
        for (DbProxy proxy : DbProxies.loadAll(true))
        {
            syncFileToProxy(registryPathForFile, proxy.getId(), isDelete, ignoreErrors);
        }
    }//syncFileToAllProxies
    
    
    
    /**
     * this method will get file path,get registry file and its proxy id.
     * if the path itself is the registry file, its deletion is synced.
     * if not then the registry file is synced.
     * 
     * @param filePath - file path
     * @param registryFilePath - registry file path
     * @param proxyId - proxy id.
     * @param ignoreErrors - true for ignoring errors.
     * @throws PssInternalException if error.
     */
    public static void syncDeleteFileByPathAndFilePath(String filePath, String registryFilePath, int proxyId, boolean ignoreErrors)
    throws PssInternalException
    {
        // One trailing slash is removed so the path compares equal to the registry file path.
        if(filePath.endsWith("/"))
        {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        // check whether it is proxy specific
        String registryPath = RegistryProxySpecificFiles.changeToSpecificPath(filePath, proxyId);
        // When the path names the registry file itself, the file was deleted, so its deletion is
        // sent; otherwise only part of it changed and the file is resent.
        if(RegistryUtils.convertToValidRegistryPath(registryPath).equals(registryFilePath))
        {
           // Keeps the part from "/registry/" on and puts it under the product folder; a path
           // without "/registry/" makes indexOf return -1 and substring throw.
           String newRegistryPath = registryFilePath.substring(registryFilePath.indexOf("/registry/"));
           newRegistryPath = "./products/i3fp" + newRegistryPath;
           syncFileToProxy(newRegistryPath, proxyId, true, ignoreErrors);
        }
        else
        {
            syncFileToProxy(registryFilePath, proxyId, false, ignoreErrors);
        }
    }//syncDeleteFileByPathAndFilePath
    
    /**
     * this method will get files path and element and proxy id.
     * It will get the registry file by path and element and then it will 
     * sync the file to it.
     * 
     * @param basePath - base file path.
     * @param elementPath - element path.
     * @param proxyId - proxy id.
     * @param ignoreErrors - true if ignoring errors.
     * @throws PssInternalException if error.
     */
    public static void syncFileToProxyByPath(String basePath, Element elementPath, int proxyId, boolean ignoreErrors)
    throws PssInternalException
    {
        // The element is appended to the base path to name the deepest single-child element.
        String filePath = basePath + getPathFromElement(elementPath);
        syncFileToProxyByPath(filePath, proxyId, ignoreErrors);
    }//syncFileToProxyByPath
    
    
    /**
     * get path and element and convert to string for path.
     * @param regTree - element for convert
     * @return string - path.
     */
    private static String getPathFromElement(Element regTree)
    {
        StringBuffer ret = new StringBuffer("/" + regTree.getName());
        ret.append("/");
    
        // Descends only while there is exactly one child; e.g. a>b>c with one child each gives
        // "/a/b/c/", and a branch stops the walk.
        while(regTree.getChildren().size() == 1)
        {
            regTree = (Element)regTree.getChildren().get(0);
            ret.append(regTree.getName());
            ret.append("/");
        }//while
        return ret.toString();
    }//getPathFromElement
}//QuickRegistryFileSync
