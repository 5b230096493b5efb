package com.sydalia.api.retriever.execution;

import com.sydalia.api.retriever.ARetrieverConfigCache;
import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 *  Retriever Executer Cache Object
 */
public class ExecutersCache extends ARetrieverConfigCache {
    /**
     * Folder name and file filter handed to the base cache, which decides where the executer
     * definitions are read from.
     */
    private static final String EXECUTERS_CONFIG_FOLDER_NAME                = "executers";
    private static final String EXECUTERS_CONFIG_FILE_FILTER_STRING         = "executers.xml";
    private static final String EXECUTER_DATASOURCE_ATTRIBUTE               = "datasource";
    private static final String EXECUTER_CLASS_ATTRIBUTE                    = "class";

    private static ExecutersCache m_instance = null;

    /**
     * Class constructor
     */
    private ExecutersCache()
    throws FocalPointException {
        super();
    }

    /**
     * Get the single instance, creating it when
     * first requested
     */
    public static ExecutersCache getInstance()
    throws FocalPointException {
        // Lazily created with no locking, so two threads calling this first at the same time can
        // each build an instance.
        if (m_instance == null) {
            m_instance = new ExecutersCache();
        }
        return(m_instance);
    }

    /**
     * @see ARetrieverConfigCache#initConfigXmlFolderName()
     */
    protected void initConfigXmlFolderName() {
        setCacheXmlFolderName(EXECUTERS_CONFIG_FOLDER_NAME);
    }

    /**
     * @see ARetrieverConfigCache#initFileNameFilterString()
     */
    protected void initFileNameFilterString() {
        setFileNameFilterString(EXECUTERS_CONFIG_FILE_FILTER_STRING);
    }

    /**
     * @see ARetrieverConfigCache#loadCacheFromXml(File)
     */
    protected void loadCacheFromXml(File xmlConfigFile)
    throws FocalPointException {
        Document doc = null;
        try {
            // Open a handle to the executers config file
            SAXBuilder saxBuilder = new SAXBuilder();
            // Do not resolve external entities
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = saxBuilder.build(xmlConfigFile);

            // Interpret the XML config file and build
            // a cachable structure
            Iterator docIterator = doc.getRootElement().getChildren().iterator();
            while (docIterator.hasNext()) {
                Element executerElement                         = (Element)docIterator.next();
                String productId                               = executerElement.getAttributeValue("product");
                String datasource                              = executerElement.getAttributeValue(EXECUTER_DATASOURCE_ATTRIBUTE);
                Element executerClassElement                    = executerElement.getChild(EXECUTER_CLASS_ATTRIBUTE);
                // A missing class element makes this throw, which drops the whole file into the
                // catch below.
                String executerClassName                        = executerClassElement.getText();
                Class  executerClass                            = null;
                IExecuter executer                              = null;
                // Continue only if the executer
                // class was loaded properly
                try { executerClass = Class.forName(executerClassName);
				} catch (ClassNotFoundException e) {
					// IGNORE THIS EXCEPTION
				}
                if (executerClass != null) {
                    // Create an instance of the datasource executer
                    // based on the executer class defined in the XML
                    try { executer = (IExecuter)executerClass.newInstance();
                    } catch (Exception e) {
                        Logger.severe("9020604", new Object[] { executerClassName, "executer" }, null);
                    }
                    // Continue only if the executer
                    // class was created properly
                    if (executer != null) {
                        // Add the executer to the cache
                        // based on the data source name
                        addExecuter(productId, datasource, executer);
                    }
                } else {
                    Logger.finest("9020605", new Object[] { executerClassName, "executers" });
                }
            }
        } catch (Exception jdomex) {
            String errorCode = "9020013";
            Logger.severe(errorCode, new Object[] { getClass().getName() }, null);
            throw new FocalPointException(9020013, Logger.getLogMSG(errorCode, new Object[] { getClass().getName() }), jdomex);
        }
    }

    /**
     * Get an excuter object from the cache
     * @param productId   The product id for query
     * @param datasource The datasource name of the query
     * @return An IExecuter object
     */
    public IExecuter getExecuter(String productId, String datasource) {
        ExecuterConfigCacheKey key = new ExecuterConfigCacheKey(productId, datasource);
        IExecuter executer = (IExecuter)getCachedValue(key);
        // Falls back to the executer registered under the "psai" product id for this datasource;
        // returns null if neither exists.
        if (executer == null)
        {
            // The datasource is not found in the cache for
            // the given product Id. Try to find the datasource
            // name definition by using the API product id.
            ExecuterConfigCacheKey apiExecuterKey = new ExecuterConfigCacheKey(
                "psai", datasource);
            executer = (IExecuter)getCachedValue(apiExecuterKey);
        }

        return(executer);
    }

    /**
     * Add a executer object to the cache
     * @param productId      The product id for the
     *                         datasource
     * @param datasourceName  The name of the
     *                         datasource
     * @param executer        The Executer
     *                         to add
     */
    private void addExecuter(String productId, String datasourceName, IExecuter executer) {
        // Null parts are refused because the key's equals and compareTo do not handle nulls.
        if (productId == null) {
            return;
        }
        if (datasourceName == null) {
            return;
        }
        if (executer == null) {
            return;
        }
    
        ExecuterConfigCacheKey key = new ExecuterConfigCacheKey(productId, datasourceName);
        addToCache(key, executer);
    }

    /**
     *  Helper method to print the cached configuration settings
     */
    private void printCache() {
        // Meant for the main helper only; the cast of the key to String fails for
        // ExecuterConfigCacheKey entries.
        Iterator it = getCacheEntriesIterator();
        while (it.hasNext()) {
            Map.Entry entry         = (Map.Entry)it.next();
            String executerName     = String.valueOf(entry.getKey());
            IExecuter executer      = (IExecuter)entry.getValue();

            System.out.println("Printing cache");
            System.out.println("executer name: " + executerName);
            System.out.println("executer object: " + executer);
        }
    }

    /**
     * Main helper method
     * @param args The command line arguments
     */
    public static void main(String[] args) {
        try {
            ExecutersCache cache = ExecutersCache.getInstance();
            cache.printCache();
        } catch (Exception e) {
            System.err.println("Exception ... :-(");
            e.printStackTrace();
        }
    }

}
