package com.sydalia.autodiscovery.shared.util;

import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.registry.RegistryElement;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This is the class that will host methods that will be invokes by the infra.
 *
 */
public class I3Util {

	private static final String TMP_REGISTRY_REPLY_FILE      = "./logs/";
    private static final int REGISTRY_REQUEST                = 7; // request the registry value.
    private static boolean m_isI3Embedded                    = false;

    // flag indicating that we need to run with InfraSessionWrapper to simulate infra env
    private static AtomicBoolean m_isInfraSessionWrapperEnabled = new AtomicBoolean(false);

    private static final String FILESYSTEM_PATH = "products/i3fp/registry/products/auto-discovery/";
    private static final String XML_SUFFIX      = ".xml";

    static {
       // Embedded mode is the default; only a value other than "true" turns it off.
       String isI3EmbeddedStr = System.getProperty("I3Embedded"); //$NON-NLS-1$
       if ((isI3EmbeddedStr != null) && (!isI3EmbeddedStr.equalsIgnoreCase("true"))) { //$NON-NLS-1$
           // explicitly disabled
           m_isI3Embedded = false;
       } else {
           // set to default (embedded)
           m_isI3Embedded = true;
       }

       String isInfraSessionWrapperEnabled = System.getProperty("enableInfraSessionWrapper"); //$NON-NLS-1$
       // The wrapper is off unless the property is exactly "true", ignoring case.
       if ((isInfraSessionWrapperEnabled == null) || (!isInfraSessionWrapperEnabled.equalsIgnoreCase("true"))) { //$NON-NLS-1$
           // set to default
           m_isInfraSessionWrapperEnabled.set(false);
       } else {
           // set to true
           m_isInfraSessionWrapperEnabled.set(true);
       }

    }

    /**
     * Return whether infrasessionWrapper is enabled.
     * @return true if infrasessionWrapper is enabled; else false.
     */
    public static boolean enableInfraSessionWrapper() {
        return m_isInfraSessionWrapperEnabled.get();
    }

    /**
     * Set whether infrasessionWrapper is enabled.
     * @param isEnabled if true
     */
    public static void setEnableInfraSessionWrapper(boolean isEnabled) {
        m_isInfraSessionWrapperEnabled.set(isEnabled);
    }

    /**
     * loads the given XML file into the infra, gets the registry element,
     * and extracts the xml string from the xmlDocument.
     *
     * @param  I3RegistryFileName - File name of the xml document.
     * @param  rootElement - name of root element of the element wished to be returned.
     * @return Element  the root element of the xml file
     */
    public static Element loadElementFromRegistry(String I3RegistryFileName, String rootElement) throws PssInternalException {
       // Only the last path element of rootElement is used as the child name.
       File f = new File(rootElement);
       rootElement         = f.getName();
       // The file name must end with ".xml"; "x.xml" gives the registry key "x", and a shorter
       // name throws.
       String i3Registry = I3RegistryFileName.substring(0, I3RegistryFileName.length()-XML_SUFFIX.length());

       // We first build a message in which we put the I3 registry request
       RegistryRequestBuilder rrb = new RegistryRequestBuilder(new StringBuffer().
                                       append(TMP_REGISTRY_REPLY_FILE).append(i3Registry).append(XML_SUFFIX).toString());
       // We add the registry get request
       rrb.addGet(REGISTRY_REQUEST, i3Registry);
       // Send the message using I3
       RegistryResponseHandler rh = rrb.sendRequestToFocal();
       // We can get the response from the handler, as from here we only request 1 value.
       // The XMLutil returns an XML element representing the RegistryElement of the request,
       // then we can traverse this tree to fetch our parameter of interest.
       RegistryElement xmlRootElement = (RegistryElement) rh.getResponse( REGISTRY_REQUEST);
       int returnedRequestID;
       try {
            returnedRequestID = xmlRootElement.getAttribute("id").getIntValue(); //$NON-NLS-1$
        } catch (DataConversionException ex) {
            throw new InfraException(ex, "Error with xml data.");//$NON-NLS-1$
        }
       // The reply must carry the same request id, since the response is looked up by that id.
       if(REGISTRY_REQUEST != returnedRequestID){
           throw new InfraException(null, new StringBuffer().
                   append("Returned registry request was sent with id:").append(REGISTRY_REQUEST).
                   append(" and returned with id: ").append(returnedRequestID).toString());//$NON-NLS-1$
       }

       // Check for the error code
       RegistryElement xmlErrorElement = (RegistryElement) xmlRootElement.getChild("error"); //$NON-NLS-1$
       if(null != xmlErrorElement){
           xmlErrorElement = (RegistryElement) xmlErrorElement.getChild("code");//$NON-NLS-1$
           // A code element without a number throws NumberFormatException.
           int error = Integer.parseInt(xmlErrorElement.getText());
           if (error != 0){
               throw new InfraException(null,
                       new StringBuffer().append("Returned registry request with error id:").
                       append(error).toString());//$NON-NLS-1$
           }
       }
       ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE,
                                new StringBuffer().append("loaded file from registry. I3 RootElement").
                                append(xmlRootElement).toString(), null);//$NON-NLS-1$

       // The actual document.
       xmlRootElement = (RegistryElement) xmlRootElement.getChild(rootElement);

       ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE,
                                new StringBuffer().append("loaded file from registry. RootElement(supposed to be ").
                                append(rootElement).append(": ").
                                append(xmlRootElement).toString(), null);//$NON-NLS-1$
       return xmlRootElement;
    } // loadElementFromRegistry


    /**
     * getConfigXMLRootElement is responsible for loading the requested config xml.
     * If in development, then the config will be loaded from the file system.
     *
     * @param rootElementName - element name to get, must be the same as the filename without the xml extension
     * @return Element for the config xml
     * @throws ConfigurationException if unable to load the xml
     */
    public static Element getConfigXMLRootElement(String rootElementName) throws ConfigurationException {
        Element rootElement  = null;
        String fileName = new StringBuffer().append(rootElementName).append(XML_SUFFIX).toString();

        try {
            if (m_isI3Embedded) {
                // The embedded key starts with "/", so the request path contains "//".
                fileName = new StringBuffer().append("/registry/products/auto-discovery/").append(fileName).toString();//$NON-NLS-1$
                rootElement = loadElementFromRegistry(fileName, rootElementName);
            } else {
                // else in development environment, this util is being run from the command line
                // and the xml should be coming from the file system
                fileName = new StringBuffer().append(FILESYSTEM_PATH).append(fileName).toString();
                rootElement  = XMLUtils.loadElementFromFile(fileName);
            }

            return rootElement;
        } catch (JDOMException ex) {
            throw new ConfigurationException(new StringBuffer().append("Unable to load configuration for file: ").append(rootElementName).toString(), ex);
        } catch (IOException ex) {
            throw new ConfigurationException(new StringBuffer().append("Unable to load configuration for file: ").append(rootElementName).toString(), ex);
        } catch (PssInternalException ex) {
            throw new ConfigurationException(new StringBuffer().append("Unable to load configuration for file: ").append(rootElementName).toString(), ex);
        }

    }  //getConfigXMLRootElement

    /**
     * A wrapper for the log resource bundle, so every time you want to print out a value just call that method
     *
     * @param resourceID String containing the resource to get the info from and should be return with this variable as paramter
     * @param params the parameters to place in the message
     * @return String containing the requested message from the resource
     */
    public static String getMessageFromResource(String resourceID, Object []params) {
    	return ADLogger.focalLogger.getMSGTranslation(resourceID, null, params);
    }

}
