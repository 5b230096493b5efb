package com.sydalia.infra.dialogs.utils;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This is a utility class for Dialogs package.
 * It includes helper methods to assist data insertion and retrieval.
 * 
*/
public final class DialogsUtils 
{
    private DialogsUtils(){};
    
    /**
     * This method gets schemes update element, and returns the number of
     * affected rows in the corresponding database scheme update. 
     * 
     * @param rowset     rowset xml element
     * @return ans       number of affected rows
     **/  
    public static int getAffectedRows(Element rowset)
    {
        // Throws NullPointerException if rowset-info is absent, and NumberFormatException if
        // affected-rows is missing or not an integer.
        String ans = rowset.getChild("rowset-info").getChildText("affected-rows");
        return Integer.parseInt(ans);
    }
    
    /**
     * This method checks the top-level service status, and the server status in the rowset level.
     * If any action failed, it returns true.
     * 
     * @param res              xml document with the error state returned from the service
     * @return hasErrorCodes   specifies whether top-level service status is acceptable
     **/  
    public static boolean checkErrorCodesExistence(Document res) throws PssInternalException
    {
        String serverStatus = null;
        Element errorCode = null;
        
        // Getting the rowsets element and checking top-level service status
        Element rowsets = res.getRootElement();
        try {
            // A missing error or code element turns into an InfraException instead of a
            // NullPointerException.
            errorCode = rowsets.getChild("error");
            serverStatus = errorCode.getChild("code").getText();
        } catch(NullPointerException e) {
            throw new InfraException(e,"Invalid XML element: rowsets");
        }
        
        // if status is not OK, return true
        if(serverStatus.compareTo("0") != 0)
        {
            return true;
        }
        // else, top-level status is OK - need to check server status in each action
        else
        {
            // Each rowset is checked in turn, and the first one with a non-zero code ends the scan
            // with true.
            List rowsetList = rowsets.getChildren("rowset");
            if(rowsetList != null)
            {
                ListIterator iterator = rowsetList.listIterator();
                while(iterator.hasNext())
                {
                    Element rowset = (Element) iterator.next();
                    
                    try {
                        errorCode = rowset.getChild("error");
                        serverStatus = errorCode.getChild("code").getText();
                    } catch(NullPointerException e) {
                        throw new InfraException(e,"Invalid XML element: rowset");
                    }
        
                    // if status is not OK, return true
                    if(serverStatus.compareTo("0") != 0)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * This method checks the action status, in order to determine whether it has been done.
     * If the status is negative, it returns false.
     * 
     * @param updateResponse   xml document with the affected rows returned from the service
     * @return isActionDone    specifies whether action has been really done
     **/  
    public static boolean checkIfActionDone(Document updateResponse) throws PssInternalException
    {
        boolean isActionDone = true;
        String affectedRows = null;
        
        // getting the rowsets element
        Element rowsets = updateResponse.getRootElement();
        List rowsetList = rowsets.getChildren("rowset");
        ListIterator iterator = rowsetList.listIterator();
        while(iterator.hasNext())
        {
            Element rowset = (Element) iterator.next();
            try {
                // A rowset without rowset-info or affected-rows raises an InfraException instead
                // of counting as done.
                affectedRows = rowset.getChild("rowset-info").getChild("affected-rows").getText();
            } catch(NullPointerException e) {
                throw new InfraException(e,"Invalid XML element: rowset");
            }
            
            // if status is not OK, return false (the action has not been done)
            if(affectedRows.compareTo("0") == 0)
            {
                isActionDone = false;
                break;
            }            
        }
        
        // return the appropriate value according to 'isActionDone'
        return isActionDone;
    }
    
    /**
     * This method prints an XML document to a string representation. 
     * 
     * @param xmlDoc           xml document to print
     * @param newLine          not used
     * @return XmlDoc          string representation of the received XML document
     **/
    public static String printXmlDoc(Document xmlDoc, boolean newLine)
    {
        return new XmlPrinter(xmlDoc).toString();
    }      
    
    /**
     * This method returns a Document object, created from the pathname of the received file. 
     * 
     * @param filePathname     the pathname of the input file
     * @return Document        the generated XML document from the input file
     **/
    public static Document getDocumentFromFile(String filePathname) throws PssInternalException
    {
        File xmlFile = new File(filePathname);
        Document response = null;  
        
        if(xmlFile.exists())
        {   
            try {
                response =  (new XmlBuilder(filePathname)).getDocument();
                return response;
            } catch(PssInternalException e) {
                throw new InfraException(e, "An error occurred while building an XML document from the file: " + xmlFile.getPath());
            }
        }
        
        else
        {
            throw new InfraException(null, "The following file does not exist: " + xmlFile.getPath());
        } 
    }
    
    /**
     * This method returns a list of XML elements, fetched out of all XML files in the specified input directory. 
     * 
     * @param directoryPathname     the pathname of the input directory, where the function should look for XML files
     * @return List 				a list of inner elements from the XML files in the specified directory
     **/
    public static List<Element> getXmlElementsInDirectory(String directoryPathname) throws PssInternalException
    {
        final File dir = new File(directoryPathname);
        // listFiles returns null when the path is not a readable directory, which is reported as
        // an error here.
        final File[] allFiles = dir.listFiles();
        List<Element> elementsList = new LinkedList<Element>();
        Element element = null;
        Document elementDocument = null;
        if (allFiles == null) {
            throw new InfraException(null, "An error occurred while building an XML document from the file:  (directory) " + directoryPathname);
        }
        // take only xml files from the directory.
        for (int j = 0; j < allFiles.length; j++) {
			// Only names ending in .xml are read; a single file that fails to parse stops the
			// whole scan.
			if (allFiles[j].getName().endsWith(".xml")) {
				try {
					elementDocument = (new XmlBuilder(allFiles[j].getAbsolutePath())).getDocument();
				} catch (PssInternalException e) {
					throw new InfraException(e, "An error occurred while building an XML document from the file: " + allFiles[j].getPath());
				}
				// The root is detached so the element can be added to another document without
				// belonging to this one.
				element = elementDocument.detachRootElement();
				elementsList.add(element);
			}
		}

        return elementsList;
    }

    /** 
     * This method converts a legal IP from String representation to Long representation
     * 
     * @param address      the IP to be converted
     * @return type        the converted IP
     */
    public static long convertIpToLong(String address) throws PssInternalException {
		long reduced = 0;

		StringTokenizer st = new StringTokenizer(address, ".");
		String temp = null;
		long t = 0;
		for (int i = 3 * 8; i >= 0; i -= 8)
			 {
			try {
				// Fewer than four tokens makes nextToken throw, which is reported as a parse
				// failure.
				temp = st.nextToken(); 
				t = Long.valueOf(temp).longValue();
			} catch (Exception e) {
				throw new InfraException(e, "failed parsing IP " + address);
			} 

			if (t < 0 || t > 255) {
				throw new InfraException(null, "failed parsing IP " + address);
			} else {
				reduced |= (t << i);
			}
		}

		// A fifth token, as in 1.2.3.4.5, is rejected after the four octets are read.
		if (st.hasMoreTokens()) {
			throw new InfraException(null, "failed parsing IP " + address);
		}

		return reduced;
	}

	/** 
	 * This method get a list of parameters with name and value and add proxy_id parameter
	 * @param parameterList 		list of parameter with name and value.
	 * @return proxy_id				hashTable of parameter (name, value) with proxy_id parameter.
	 */
	public static Hashtable<String, String> initPropery(List<?> parameterList) throws PssInternalException {
		// Initiate hashtable of parameters
		Hashtable<String, String> retParameters = new Hashtable<String, String>();
		for (int i = 0; i < parameterList.size(); i++) {
			// A later parameter with the same name replaces an earlier one; a missing name or
			// value makes the Hashtable throw NullPointerException.
			retParameters.put(((Element) parameterList.get(i)).getAttributeValue("name"), ((Element) parameterList.get(i)).getAttributeValue("value"));
		}		
		// find proxy_id by proxy alias
		int proxyId=-1;
		String alias = retParameters.get("proxy_alias");
		if (alias != null) {
			DbProxy dbProxy = DbProxy.loadByAlias(alias,false);
			if (dbProxy != null) {
				proxyId = dbProxy.getId();
			}
		}        		
		// proxy_id is always present afterwards, set to -1 when no alias is given or no proxy
		// matches it.
		retParameters.put("proxy_id", String.valueOf(proxyId));
		
		return retParameters;
	}

	/** 
	 * This method checks rule value - 1 if the value doesn't conatins '%','*','_' and 2 if it does.
	 * @param rule 			rule value
	 * @return 			    value
	 */
	public static int isRegExp(String rule) {		
		// Returns 1 for a literal value and 2 when any of the wildcard characters percent,
		// asterisk or underscore appears, e.g. "abc" gives 1 and "a%" gives 2.
		if (rule.indexOf("%") == -1 && rule.indexOf("*") == -1 && rule.indexOf("_") == -1) {
			return 1;
		}else {
			return 2;
		}
		
	}

	/** 
	 * This method adds the rule reg exp mode parameter.
	 * @param parametersElm		parameters Element to add parameter to
	 */
	public static void addRegExpModParameter(Element parametersElm) {
		Element paramElm = null; 
        // find the first "value1" parameter
        for (ListIterator iterator = parametersElm.getChildren().listIterator(); iterator.hasNext();) {
			Element ruleParamElm = (Element) iterator.next();
			// A parameter with no name attribute throws NullPointerException here.
			if(ruleParamElm.getAttributeValue("name").compareTo("value1") == 0){
				String ruleStr = ruleParamElm.getAttributeValue("value");
				// value2 holds the wildcard mode worked out from the first value1 only; nothing is
				// added when there is no value1.
				paramElm = new Element("parameter").setAttribute("name","value2"); 
				paramElm.setAttribute("value", String.valueOf(DialogsUtils.isRegExp(ruleStr)));
				break;
			}
		}
		if(paramElm != null)
			parametersElm.addContent(paramElm);
	}

	/**
	 *  This method doubles every single quotation mark in a string (dedicated to queries) that is not already doubled. 
	 */
	public static String multipleQuot(String str) {

		StringBuffer sb = new StringBuffer(str);
		char tmp;
		int i = str.indexOf("'");
		if (i != -1) {
			for (i = i; i < sb.length(); i++) {
				tmp = sb.charAt(i);
				if (tmp == '\'') {
					// A quote at the end of the text is doubled, and the index moves past both
					// quote characters.
					if (i + 1 == sb.length()) {
						sb.insert(i, '\'');
						i++;
					} else if (sb.charAt(i + 1) == '\'') {
						i++;
					} else {
						sb.insert(i, '\'');
						i++;
					}
				}
			}
		}
		return sb.toString();
	}
}
