/*
 * Carries out a registry "set" request, where a slash path under the registry root names
 * directories, then an XML file, then element names inside that file, and the request value is
 * written at the end. doSetLogic checks and normalizes the path and walks it one token at a time
 * against the file system. Depending on what it finds, it edits the file's element tree through
 * setRegistryXMLFile and the inherited buildPath (which calls back into the setLastNode and
 * setValue overrides here), sets the root text, or builds new directories and a file through
 * createPath. Every parse-modify-write of an existing file is serialized on the RegistrySet class
 * lock.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.registry.RegistryUtils;
import com.sydalia.shared.util.registry.ReqParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jdom.Element;

public class RegistrySet extends RegistrySetOperation
{

    public RegistrySet(RegistryRequest regReq)
    {
        super(regReq);
    }


    /**
     * Locks only this instance. A PssInternalException from doSetLogic is turned into an error
     * element, so those failures reach the caller as a response element rather than as a thrown
     * exception.
     */
    public synchronized Element execute() throws PssInternalException
    {
        try
        {
            return doSetLogic();
        }
        catch (PssInternalException e)
        {
            return ReqParameters.getErrorElement(e, m_logger);
        }
    }


    private Element doSetLogic() throws PssInternalException
    {

        String currentToken = null;
        String currentElement = null;
        String strFileFullName = null;
        // Collects the tokens that follow the file token, in nesting order from the file's root
        // element down. For "app/net/port" with app.xml as the file, this holds [net, port].
        LinkedList<String> elementList = new LinkedList<String>();
        Element rootNode = null;

        /*
         * Path is empty.
         */
        if (m_registryReq.getPath().equals(""))
        {
            InfraException exception = new InfraException(11165, "Registry set request parameter path is empty !");
            exception.setLogData("1000308", null);
            throw exception;
        }
        if (!(isValid( ((RegSetRequestType) m_registryReq).getValue(), false)))
        {
            String value = ((RegSetRequestType) m_registryReq).getValue();
            InfraException exception = new InfraException(11151, "Registry set request parameter value is invalid !");
            exception.setParameter("value", value);
            exception.setParameter("path", m_registryReq.getPath());
            exception.setLogData("1000309", new Object[] { value });
            throw exception;
        }

        // Backslashes become slashes before conversion, so Windows-style paths split on the same
        // "/" delimiter used by the tokenizer here and in createPath.
        m_registryReq.setPath(m_registryReq.getPath().replace('\\', '/'));
        m_registryReq.setPath(RegistryUtils.convertToValidRegistryPath(m_registryReq.getPath()));
        
        // if this is not the main thread we dont modify or verify it
        if ( !MainThread.isMainThread()  && MainThread.isMainJvm() && !(RegistryProxySpecificFiles.isSpecificRegistry(m_registryReq.getPath())) )
        {
        	// The success element is returned even though nothing is written, so the caller sees
        	// no error. Paths recognized by RegistryProxySpecificFiles still go through the full
        	// logic from any thread.
        	return ReqParameters.getSucceededElement("No need to create, the create was done in the main!");
        }
        

        /*
         * Start setting the string path token by token.
         */
        StringTokenizer strToken = new StringTokenizer(m_registryReq.getPath(), "/", false);

        // The walk starts at the registry root folder. currentPath then grows one token at a time,
        // and a "/" is added only after a token matches an existing directory.
        String configurationRoot = CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH);
        

        String currentPath = configurationRoot;

        // Each pass classifies the path built so far. Only the "directory with more tokens" case
        // continues the loop; every other case returns or throws. Example for "a/b/c": if a is a
        // directory and b.xml exists, then b is the file and c becomes an element inside it.
        while (strToken.hasMoreTokens())
        {
            currentToken = strToken.nextToken();
            // Rejecting ".." after trimming keeps the walk from climbing above the registry root.
            // A token like " .. " is rejected as well.
            if (isParentReference(currentToken))
            {
                InfraException exception = new InfraException(11152, new StringBuffer().append("Illegal name: ").append(
                        currentToken).append(" cant set registry ").append(m_registryReq.getPath()).toString());
                exception.setParameter("path", m_registryReq.getPath());
                exception.setParameter("name", currentToken);
                throw exception;
            }
            // The token is appended with no separator of its own. It relies on the "/" added when
            // the previous token matched a directory.
            currentPath = currentPath.concat(currentToken);

            /*
             * The path is an existing directory , so the current token should be added to the path only.
             */
            if (isDir(currentPath) && strToken.hasMoreElements())
            {
                currentPath = currentPath.concat("/");
            }

            /*
             * The path is an existing directory , and there are no more tokens . then we cant set a value into a
             * directory , so throw an exception.
             */
            else if (isDir(currentPath) && !strToken.hasMoreElements())
            {
                // A path must end at a file or an element, never at a directory, so a set that
                // stops on a directory is reported as 11162.
                InfraException exception = new InfraException(11162, new StringBuffer().append("Registry set request can't set directory ").append(
                        currentPath).append(" !").toString());
                exception.setParameter("path", currentPath);
                exception.setLogData("1000310", new Object[] { currentPath });
                throw exception;
            }

            /*
             * The path is an existing file so we keep on going down to the last element.
             */
            else if (isFile(currentPath.concat(".xml")) && strToken.hasMoreElements())
            {
                /*
                 * keep on going down to the last element by the next tokens , and keep their names on the array list .
                 */
                while (strToken.hasMoreTokens())
                {
                    // From here on the tokens are XML element names rather than file-system names,
                    // so they are checked with isElementName true, which rejects a leading < > & "
                    // ' or digit.
                    currentElement = strToken.nextToken();

                    if (!(isValid(currentElement, true)))
                    {
                        m_logger.fine(new StringBuffer().append("Error in registry set request:Illegal prameter name ").append(currentElement).append(", cant set registry file.")
                                .toString());
                        InfraException exception = new InfraException(11152, new StringBuffer().append("Illegal name: ").append(
                                currentElement).append(" cant set registry ").append(m_registryReq.getPath()).toString());
                        exception.setParameter("path", m_registryReq.getPath());
                        exception.setParameter("name", currentElement);
                        throw exception;
                    }
                    elementList.add(currentElement);
                }

                /*
                 * And now if everything is ok we set the value in the last element name in the path .
                 */

                try
                {
                    // The class-level lock makes parse, modify and write one step across all
                    // RegistrySet instances. The synchronized execute only guards a single
                    // instance, so two requests on the same file could otherwise overwrite each
                    // other's changes.
                    synchronized (RegistrySet.class)
                    {
                    strFileFullName = currentPath.concat(".xml");
                    // A null root is reported as 11181, the same code used when the file is
                    // missing.
                    rootNode = Utils.parseFile(strFileFullName);

                    if (rootNode == null)
                    {
                        InfraException exception = new InfraException(11181, "Registry set request failed to set branch into a registry file !");
                        exception.setParameter("path", currentPath);
                        exception.setLogData("1000314", new Object[] { currentPath });
                        throw exception;
                    }
                    else
                    {
                        /*
                         * Look for the last element name to set its value , and if it does not exist then set it .
                         */

                        if (!(setRegistryXMLFile(rootNode, elementList.toArray(), 0)))
                        {
                            // setRegistryXMLFile returns false when buildPath cannot add an
                            // element or when setLastNode finds a null value.
                            InfraException exception = new InfraException(null, "Registry set request failed to set branch into a registry file !");
                            exception.setErrorNumber(new Integer(11161));
                            exception.setParameter("path", currentPath);                            
                            exception.setLogData("1000312", new Object[] { currentPath });
                            throw exception;
                        }
                        else
                        {
                            // The whole modified tree is written back through the SafeFile from
                            // LockingEngine. Success is returned only after the write completes.
                            Utils.writeFile(LockingEngine.get(strFileFullName), rootNode, false);
                            m_logger.fine("Set registry file succeeded .");

                            return ReqParameters.getSucceededElement("Registry set request succeeded !");
                        }
                    }
                    }
                }
                catch (FileNotFoundException e)
                {
                    // This catch comes before the general Exception catch so that a missing file
                    // gets 11181 instead of 11161.
                    InfraException exception = new InfraException(e, "Registry set request failed. registry file or directory doesn't exists !");
                    exception.setErrorNumber(new Integer(11181));
                    exception.setParameter("path", currentPath);                    
                    exception.setLogData("1000311", new Object[] { currentPath });
                    throw exception;
                }
                catch (Exception e)
                {
                    InfraException exception = new InfraException(e, "Registry set request failed !");
                    exception.setErrorNumber(new Integer(11161));
                    exception.setParameter("path", currentPath);
                    exception.setLogData("1000312", new Object[] { currentPath });
                    throw exception;
                }
            }
            /*
             * There are no more tokens and the path is a file, so the value is set as the text of the file's root.
             */

            else if (isFile(currentPath.concat(".xml")) && !strToken.hasMoreElements() && !(((RegSetRequestType)m_registryReq).canCreateDir()))
            {
                // The path ended exactly at a file and the request cannot create, so the request
                // value replaces the text of the file's root element.
                currentElement = ((RegSetRequestType) m_registryReq).getValue();
                if (!(isValid(currentElement, false)))
                {
                    InfraException exception = new InfraException(11152, new StringBuffer().append("Illegal name: ").append(
                            currentElement).append(" cant set registry ").append(m_registryReq.getPath()).toString());
                    exception.setParameter("path", m_registryReq.getPath());                    
                    exception.setParameter("name", currentElement);
                    exception.setLogData("1000313", new Object[] { currentElement });
                    throw exception;

                }
                else
                {
                    elementList.add(currentElement);
                    try
                    {
                        synchronized (RegistrySet.class)
                        {
                        strFileFullName = currentPath.concat(".xml");
                        // JDOM's setText returns the element it was called on, so the same root is
                        // passed to writeFile. A null root from parseFile makes setText throw, and
                        // the general catch reports that as 11161.
                        rootNode = Utils.parseFile(strFileFullName);

                        /*
                         * Write the value as the text of the root element.
                         */
                        Utils.writeFile(LockingEngine.get(strFileFullName), rootNode.setText(currentElement), false);
                        }
                        m_logger.fine("Set registry file succeeded !!");

                        return ReqParameters.getSucceededElement();
                    }
                    catch (FileNotFoundException e)
                    {
                        InfraException exception = new InfraException(e, "Registry set request failed. registry file or directory doesn't exists !");
                        exception.setErrorNumber(new Integer(11181));
                        exception.setParameter("path", currentPath);                        
                        exception.setLogData("1000311", new Object[] { currentPath });
                        throw exception;
                    }
                    catch (Exception e)
                    {
                        InfraException exception = new InfraException(e, "Registry set request failed !");
                        exception.setErrorNumber(new Integer(11161));
                        exception.setParameter("path", currentPath);                        
                        exception.setLogData("1000312", new Object[] { currentPath });
                        throw exception;
                    }
                }
            }

            else if (!isFileExist(currentPath) && ((RegSetRequestType) m_registryReq).canCreateDir())
            {
                // Reached when the path so far is neither a directory nor an existing .xml file
                // and creation is allowed. createPath receives the full request path, not
                // currentPath. Example: "a/b/c" with a present but b missing creates directory a/b
                // and the file a/b/c.xml.
                m_logger.fine("Directory doesnt exist in path. Starting to create new path in registry..");
                try
                {
                    createPath(m_registryReq.getPath());
                }
                catch (Exception e)
                {
                    // Any failure in createPath is reported as 11152. currentElement is still null
                    // here, because only the file branches assign it.
                    InfraException exception = new InfraException(e, new StringBuffer().append("Illegal name: ").append(currentElement).append(" cant set registry ").append(
                            m_registryReq.getPath()).toString());
                    exception.setErrorNumber(11152);
                    exception.setParameter("path", m_registryReq.getPath());
                    exception.setParameter("name", currentElement);
                    exception.setLogData("1000316", new Object[] { currentPath });
                    throw exception;
                }
                m_logger.fine("Setting new file :Create path and Set Registry succeeded !!");

                return ReqParameters.getSucceededElement("Registry set request execute successfully !");
            }

            else if (isFileExist(currentPath) && ((RegSetRequestType) m_registryReq).canCreateDir())
            {

                // A create request whose final token names an existing file ends here as 11179;
                // the existing file is never overwritten.
                m_logger.fine(new StringBuffer().append("Failed to create new registry file. file ").append(currentPath).append(" already exists.").toString());
                InfraException exception = new InfraException(null,  "Registry create new file request failed. file already exists!");
                exception.setErrorNumber(new Integer(11179));
                exception.setParameter("path", currentPath);
                throw exception;
            }
            else
            {
                // Remaining case: the path so far is not an existing directory or file, and the
                // request does not allow creation.
                InfraException exception = new InfraException(null, "Registry set request failed !");
                exception.setErrorNumber(new Integer(11155));
                exception.setParameter("path", currentPath);
                throw exception;
            }
        }
        // Reached only when the normalized path yields no tokens, because every token either
        // continues through a directory or returns or throws.
        return ReqParameters.getSucceededElement("Registry set request executed successfully!");
    }


    protected void setValue(Element rootNode, RegistryRequest _registryReq)
    {
        // Used by setRegistryXMLFile when the last named element already exists. JDOM's setText
        // replaces all of its content, including any child elements, with the value text.
        rootNode.setText(((RegSetRequestType) _registryReq).getValue());
    }


    protected boolean setLastNode(Element newElement, RegistryRequest _registryReq)
    {
        // buildPath calls this after creating the chain of elements. A null value returns false,
        // buildPath passes that back up, and doSetLogic reports it as 11161.
        if (((RegSetRequestType) _registryReq).getValue() != null)
        {
            newElement.addContent(((RegSetRequestType) _registryReq).getValue());
            return true;
        }
        else
            return false;
    }


    private static boolean isParentReference(String token)
    {
        // Trimming makes padded forms such as " .. " count as a parent reference too.
        return "..".equals(token.trim());
    }


    /**
     * All tokens except the last become directories under the registry root, joined with "/". The
     * last token becomes <dir>/<token>.xml, whose root element is named after the token and which
     * then receives the request value.
     */
    private synchronized void createPath(String path) throws Exception
    {
        String currentToken = null;
        String fileName = null;

        String currentPath = CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH);
        
        StringTokenizer strPathToken = new StringTokenizer(path, "/", false);
        
	
        // The count is taken before any token is consumed, so the loop can stop one short and
        // leave the file token for later.
        int tokenCounter = strPathToken.countTokens();
       

        // An empty path creates nothing and returns without error.
        if (tokenCounter == 0) return;

        for (int i = 1; i < tokenCounter; i++)
        //not the last one
        {

        	currentToken = strPathToken.nextToken();	
            if (!(isValid(currentToken, true)) || isParentReference(currentToken))
                throw new InfraException(null, new StringBuffer().append("token (").append(currentToken).append(") is not valid").toString());
            currentPath = currentPath.concat("/").concat(currentToken);
      
        }

        try
        {
            
	    File dirPath = new File(currentPath);
           
	    // mkdirs' return value is not used; existence is checked again before each attempt. A
	    // directory created at the same time by another process therefore still counts as success,
	    // and three failed attempts raise an InfraException.
	    int tries = 3;
	    while(!dirPath.exists())
	    {
		if (tries == 0)
		{
		    m_logger.fine(new StringBuffer().append("Registry set request failed - create directories ").append(currentPath).toString());
		    throw new InfraException(null,"failed mkdirs "+dirPath.getAbsolutePath());
		}
		dirPath.mkdirs(); 
	    	tries--;
	    } 
        }
        catch (SecurityException se)
        {
        	// The SecurityException is logged with the target directory and then rethrown
        	// unchanged.
        	m_logger.log(Level.WARNING,"1000317",null, new Object[] { currentPath }, se);
        	throw se;
        }

        currentToken = strPathToken.nextToken();
        
        if (!(isValid(currentToken, true)) || isParentReference(currentToken))
        {
            throw new InfraException(null, new StringBuffer().append("token (").append(currentToken).append(") is not valid").toString());
        }
        else
        {// create file
        	
            // createFile appends ".xml" and writes a file whose only content is an empty root
            // element. The returned full name is what addElement then opens.
            fileName = createFile(new StringBuffer().append(currentPath).append('/').append(currentToken).toString(), currentToken);
            if (((RegSetRequestType) m_registryReq).getValue() != null)
            {
                try
                {
                    Utils.addElement(fileName, ((RegSetRequestType) m_registryReq).getValue(), m_registryReq);
                }
                catch (Exception e)
                {
                    throw e;
                }
            }
            m_logger.fine("create path succeeded !!");

        }
    }


    /**
     * Walks elementList from index i downward from rootNode, reusing existing children and
     * creating missing ones. Example: root <app> with <net><port>, list [net, port], value "80":
     * the walk goes (app,0) to (net,1) to (port,2), and setValue sets the text to "80". If <net>
     * is absent, buildPath creates <net><port>80</port></net> instead.
     */
    private boolean setRegistryXMLFile(Element rootNode, Object[] elementList, int i) throws PssInternalException
    {
        Element childElement = null;
        Element element = null;
        String elementName = null;
        String name = null;
        int length = elementList.length;

        // Holds the last name, used by the stop test below. It is overwritten with the name at
        // index i when the walk goes on.
        elementName = (String) elementList[length - 1];

        
        // True only after the recursion has matched every name, which means the last named element
        // already existed.
        if (rootNode.getName().equals(elementName) && i == length)
        {

            setValue(rootNode, m_registryReq);
            return true;
        }
        else if (!(rootNode.getChildren().isEmpty()))
        {
            elementName = (String) elementList[i];
            // JDOM's getChild returns the first child with that name, so only the first of several
            // same-named siblings is followed.
            childElement = rootNode.getChild(elementName);
            if (childElement == null)
            {
                // Only the last name is missing, so it is created directly holding the value.
                if (i == length - 1)
                {
                    name = (String) elementList[i];
                    element = createARegistryElement(name);

                    rootNode.addContent(element.addContent(((RegSetRequestType) m_registryReq).getValue()));
                    return true;
                }
                else
                {
                    // An intermediate name is missing. buildPath creates it and every name after
                    // it, and setLastNode puts the value into the deepest one.
                    if (buildPath(rootNode, elementList, i))
                        return true;
                    else
                    {
                        m_logger.fine(new StringBuffer().append("!Error in setting registry file :Failed in creating path ").append(((RegSetRequestType) m_registryReq).getPath()).append(
                                "!!").toString());

                        return false;
                    }
                }
            }
            else
            {
                /* continue according to the file that is given */
                setRegistryXMLFile(childElement, elementList, i + 1);
                // Returns true whatever the recursive call returned.
                return true;
            }
        }
        else
        {
            // Same as the branch above for an element with no children, except that a null value
            // leaves the new element empty instead of failing.
            if (i == length - 1)
            {
                name = (String) elementList[i];
                element = createARegistryElement(name);
                if (((RegSetRequestType) m_registryReq).getValue() != null)
                {
                    rootNode.addContent(element.addContent(((RegSetRequestType) m_registryReq).getValue()));
                    return true;
                }
                rootNode.addContent(element);
                return true;
            }
            else
            {
                if (buildPath(rootNode, elementList, i))
                    return true;
                else
                {
                    m_logger.fine(new StringBuffer().append("!Error in setting registry file :Failed in creating path ").append(((RegSetRequestType) m_registryReq).getPath()).append(
                            "!!").toString());
                    return false;
                }
            }
        }
    }
}
