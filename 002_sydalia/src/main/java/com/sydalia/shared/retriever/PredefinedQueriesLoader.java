package com.sydalia.shared.retriever;

import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import java.util.HashMap;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * This class is a singleton class
 * It loads and caches predefined query files. The predefined queries folder path
 * is read from the registry; if that fails, a default path is used
 * [that may not be the path in use in some components]
 * 
 */

public class PredefinedQueriesLoader
{
    private static final String FILE_URL = "registry/products/pw/parameters/predefined-queries-location";
    private static final String PREDEFINED_LOCATION = "predefined-queries-location";
    protected Logger log = RetrieverLogger.getLogger();
    private static PredefinedQueriesLoader pdl = null;
    private static HashMap<String, Element> m_filesHash = new HashMap<String, Element>();
    private String xmlLocation = null;

    /**
     * This method try to get the location of the predefined queries folder from the registry
     * It takes it from the PREDEFINED_LOCATION property
     */
    private PredefinedQueriesLoader()
    {
        try
        {
            RegistryRequestBuilder rrb = new RegistryRequestBuilder("products/dbms/files/tmp/predefined_queries_loader.backup");
            rrb.addGet(2, FILE_URL);
            RegistryResponseHandler rh = rrb.sendRequestToFocal();
            // The id 2 must match the one passed to addGet above, or the lookup finds nothing.
            Properties locations = RetrieverRegistryHelper.transformResponseToProerties(rh, 2);
            // The default is also used when the response lacks the property; the catch below
            // covers a failed request.
            xmlLocation = locations.getProperty(PREDEFINED_LOCATION, "products/dbms/files/predefined_queries/");
        }
        catch (Exception e)
        {
            // fall back to the default location
            xmlLocation = "products/dbms/files/predefined_queries/";
        }
    }

    /**
     * Synchronized so the registry is queried only once, by the first caller.
     */
    public static synchronized PredefinedQueriesLoader getInstance()
    {
        if (null == pdl)
        {
            pdl = new PredefinedQueriesLoader();
        }
        return pdl;
    }

    private void setHashMap(String pathToLook, String fileName) throws RetrieverException
    {
        String fullPath = null;
        try
        {
            SAXBuilder builder = new SAXBuilder();
            // If this throws, fullPath is still null and the error message shows null.
            fullPath = CommunicationRootFolder.getFullPath(pathToLook + fileName);
            Document doc = builder.build(fullPath);
            Element root = doc.getRootElement();
            m_filesHash.put(fileName, root);
            log.finer("file " + pathToLook + fileName + " was added to files hash table");
        }
        catch (Exception e)
        {
            throw new RetrieverException(log.getMSGTranslation("2050116", null, new Object[]
            { " fullPath: " + fullPath }), e);
        }
    }

    public synchronized Element getElement(String fileName) throws RetrieverException
    {
        // A file that fails to load is never stored, so each call for it retries the parse and
        // throws again.
        if (!m_filesHash.containsKey(fileName))
        {
            setHashMap(xmlLocation, fileName);
        }
        return m_filesHash.get(fileName);
    }

    public synchronized void refresh()
    {
        // Replaces the map rather than clearing it, so every later getElement parses its file
        // again from disk.
        m_filesHash = new HashMap<String, Element>();
    }
}
