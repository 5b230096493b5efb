/*
 * Loads XML documents by file name from a directory that is looked up once in a registry, parsing
 * each file with JDOM on first request and caching its root element. The constructor asks the
 * registry for the directory and falls back to a fixed default if the property is absent or the
 * request fails. getInstance creates the single instance lazily, and getElement parses on a cache
 * miss through setHashMap before returning the cached root.
 */
package com.sydalia.shared.unloader;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class PredefinedQueriesLoader
{
    private final static String FILE_URL = "registry/products/pw/parameters/predefined-queries-location";
    private final static String PREDEFINED_LOCATION = "predefined-queries-location";
    protected final static Logger logger = LogService.loadLogger("com.sydalia.shared.unloader", null, "IN", "INBA", null, null, false, null);
    private static PredefinedQueriesLoader pdl = null;
    /**
     * Keyed by the file name as passed to getElement, not by the full path.
     */
    private HashMap<String, Element> files_ht = new HashMap<String, Element>();
    /**
     * Prefixed directly to file names, so it needs a trailing separator, as the default has.
     */
    private String xmlLocation = null;
    
    private PredefinedQueriesLoader()
    {
        try
        {
            RegistryRequestBuilder rrb = new RegistryRequestBuilder("products/dbms/files/tmp/predefined_queries_loader.backup");
            // Id 2 ties this get to the id used when reading the response below.
            rrb.addGet(2, FILE_URL);
            RegistryResponseHandler rh = rrb.sendRequestToFocal();
            
            Properties locations = UnloaderRegistryHelper.transformResponseToProerties(rh, 2);
            xmlLocation = locations.getProperty(PREDEFINED_LOCATION, "products/dbms/files/predefined_queries/");
        }
        catch (Exception e)
        {
           // Any failure in building, sending or reading the request yields the same default, so
           // construction does not throw.
           xmlLocation = "products/dbms/files/predefined_queries/";
        }        
    }
    
    public static PredefinedQueriesLoader getInstance() throws UnloaderException
    {
        if (null == pdl)
        {
            // Created on the first call and reused afterwards, so the directory is resolved only
            // once.
            pdl = new PredefinedQueriesLoader();
        }
        return pdl;
    }
    
    private void setHashMap(String pathToLook, String fileName)
    {
        try
        {
            boolean throwIOException = false;
            
            if (throwIOException)
                throw new IOException("never");
            
            SAXBuilder builder = new SAXBuilder();
            // With the default location and "q.xml" this builds
            // "products/dbms/files/predefined_queries/q.xml", which SAXBuilder resolves as a
            // system id.
            Document doc = builder.build(new StringBuffer().append(pathToLook).append(fileName).toString());
            Element root = doc.getRootElement();
            files_ht.put(fileName, root);
            logger.finer(new StringBuffer().append("file ").append(pathToLook).append(fileName).append(
                    " was added to files hash table").toString());
        }
        catch (JDOMException e)
        {
            logger.log(Level.SEVERE, "2050116", null, new Object[] {
                new StringBuffer().append(pathToLook).append(fileName).toString()}, e);
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "2050116", null, new Object[] {
                new StringBuffer().append(pathToLook).append(fileName).toString()}, e);
        }
    }
    

    public Element getElement(String fileName)
    {
        // Failed parses leave no entry, so each later call parses and logs again.
        if (!files_ht.containsKey(fileName))
        {
            setHashMap(xmlLocation, fileName);
        }

        // Null when parsing failed.
        return files_ht.get(fileName);
    }
}
