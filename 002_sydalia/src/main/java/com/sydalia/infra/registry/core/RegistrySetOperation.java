/*
 * Shared base for registry write operations. It provides file-system checks for the ".xml" files
 * that hold registry branches, the creation and saving of those files, and JDOM helpers that
 * validate names and grow chains of elements. Subclasses implement execute and may override
 * setLastNode, which buildPath calls on its deepest element, and setValue. The base versions of
 * both hooks do nothing, and setLastNode returns true.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.RegistryUtils;
import com.sydalia.shared.util.registry.ReqParameters;

import java.io.File;

import org.jdom.Element;
import org.jdom.IllegalAddException;

public abstract class RegistrySetOperation extends RegistryFileSystem
{
    /**
     * A single static logger shared by every operation instance.
     */
    static Logger m_logger = RegistryLogger.getLogger();


    public RegistrySetOperation(RegistryRequest regReq)
    {
        super(regReq);
    }


    /**
     * Writes a new file holding only an empty root element named rootName and returns the name
     * with ".xml" added. Any failure is logged and rethrown as an InfraException.
     */
    protected synchronized String createFile(String fileName, String rootName) throws PssInternalException
    {
        try
        {
            fileName = fileName.concat(".xml");
            Utils.writeFile(LockingEngine.get(fileName), new Element(rootName), false);
            return fileName;
        }
        catch (Exception e)
        {
            m_logger.log(Level.SEVERE, "1000319", null, new Object[] { fileName }, e);
            throw new InfraException(e, "error creating file");
        }

    }


    /**
     * Unlike isFile and isDir, this appends ".xml" itself and checks with java.io.File directly.
     * If the check throws, it logs and reports false.
     */
    protected synchronized boolean isFileExist(String fileName)
    {
        boolean FILE_EXIST = false;
        try
        {
            File fileExist = new File(fileName.concat(".xml"));
            FILE_EXIST = fileExist.exists();
            fileExist = null;
            return FILE_EXIST;
        }
        catch (Exception e)
        {
            m_logger.log(Level.SEVERE, "1000320", null, new Object[] { fileName}, e);
            return false;
        }
    }


    /**
     * Delegates to the inherited overload that takes the SafeFile from LockingEngine. If getting
     * that file throws, this reports true, while isDir in the same situation reports false.
     */
    public synchronized boolean isFile(String fileName)
    {
        try
        {
            return isFile(LockingEngine.get(fileName));
        }
        catch (Exception e)
        {
            return true;
        }
    }


    public synchronized boolean isDir(String dirName)
    {
        try
        {
            return isDir(LockingEngine.get(dirName));
        }
        catch (Exception e)
        {
            return false;
        }
    }


    public abstract Element execute() throws PssInternalException;


    /**
     * Returns true for a null or empty string and for any value that is not an element name. An element name is
     * invalid if it starts with <, >, &, ", ' or a digit.
     */
    public boolean isValid(String value, boolean isElementName)
    {
        /* if the string is empty */
        if (value == null || value.equals(""))
        {
	    return true;
        }
        // Only the first character is checked. Other characters JDOM rejects are left to JDOM's
        // Element constructor in createARegistryElement.
        if (isElementName)
        {
            if (value.charAt(0) == '<' ||

            value.charAt(0) == '>' ||

            value.charAt(0) == '&' ||

            value.charAt(0) == '\"' ||

            value.charAt(0) == '\'' )
            {
                return false;
            }
	    
            /* check if starts with a number */
            if ((value.charAt(0) >= 48 && value.charAt(0) <= 57))
            {
                return false;
            }
	}

        return true;
    }


    /**
     * Adds elementList[i] through the last name as a chain of nested new elements under rootNode.
     * For [net, port] with i = 0, <net> goes under rootNode and <port> under <net>, and
     * setLastNode then runs on <port>.
     */
    protected boolean buildPath(Element rootNode, Object[] elementList, int i) throws PssInternalException
    {
        int length = elementList.length;
        Element newElement = rootNode;

        for (int counter = i; counter < length; counter++)
        {
            newElement = pushNewElement(rootNode, (String) elementList[counter]);
            if (newElement == null)
                return false;
            rootNode = newElement;
        }
        // The boolean result comes from the setLastNode hook once the chain is complete.
        return setLastNode(newElement, m_registryReq);
    }


    protected boolean setLastNode(Element newElement, RegistryRequest _registryReq)
    {
        return true;
    }


    protected void setValue(Element rootNode, RegistryRequest _registryReq)
    {

    }


    /**
     * Creates a registry element with the given name, adds it under currentElement and returns it, or null if it
     * could not be added. The change is not saved until the root node is written to the file.
     */
    protected Element pushNewElement(Element currentElement, String elementName) throws PssInternalException
    {
        // An invalid name throws instead of returning null, so a null result from here means only
        // that JDOM refused the add.
        if (!isValid(elementName, true))
        {
            m_logger.fine("Parameter name is invalid !! exiting current set request.");
            InfraException exception = new InfraException(11152, new StringBuffer().append("Illegal name: ").append(elementName).append(" cant set registry ").append(
                    m_registryReq.getPath()).toString());
            exception.setParameter("path", m_registryReq.getPath());
            exception.setParameter("name", elementName);
            throw exception;
        }

        Element newElement = createARegistryElement(elementName);
        try
        {
            currentElement.addContent(newElement);
            return newElement;
        }
        catch (IllegalAddException e)
        {
            m_logger.log(Level.WARNING, "1000323", null, null, e);
            return null;
        }
    }


    /**
     * The element is detached first because JDOM refuses to add an element that still has a
     * parent. A null result tells the caller the add failed; RegistrySetBranch reports it as
     * 11161.
     */
    public Element pushNewElement(Element currentElement, Element newElement)
    {
        try
        {
            currentElement.addContent(newElement.detach());
            return newElement;
        }
        catch (IllegalAddException e)
        {
            m_logger.log(Level.WARNING, "1000323", null, null, e);
            return null;
        }
    }


    public boolean directoryDeleter(File dir)
    {
        return true;
    }


    /**
     * Writes the given root and returns a success element. A failed write becomes 11155, with path
     * "unknown" when no file was given.
     */
    protected Element saveToFile(SafeFile file, Element updatedRootNode) throws PssInternalException
    {
        try
        {
            Utils.writeFile(file, updatedRootNode, false);
            return ReqParameters.getSucceededElement();
        }
        catch (Exception e)
        {
            String path;
	    if(file != null) {
		path = file.getAbsolutePath();
	    } else {
		path = "unknown";
	    }
            InfraException exception = new InfraException(e, "Registry error. Unable to parse the file");

            
            exception.setParameter("path", path);
            exception.setErrorNumber(11155);
            exception.setLogData("1000324", new Object[] { path });
            throw exception;
        }
    }


    protected Element getRootElement(SafeFile file) throws PssInternalException
    {

        return Utils.parseFile(file.getPath());
    }
    
    
    /**
     * The element keeps the name as given. When RegistryUtils.convertToRealXMLElementName maps it
     * to a different name, that name is stored in a "real-name" attribute; a failure to set the
     * attribute is only logged, and the element is still returned.
     */
    protected Element createARegistryElement(String elementName)
    {    	
    	Element newElement = new  Element(elementName);
		String realElementName = RegistryUtils.convertToRealXMLElementName(elementName);
		if (!realElementName.equals(elementName)) {	
			try {
				newElement.setAttribute("real-name", realElementName);	
	        }
			catch(Exception exception)
			{
				m_logger.fine(new StringBuffer().append("Could not create a real-name attribute for an invalid XML tag name : ").append(
				RegistryUtils.convertToRealXMLElementName(elementName)).toString());
			}
		}
		return newElement;   	
    }

}
