/*
 * Loads per-product request flow configuration from flow.xml files and serves it by product id.
 * Each child of a file's root element becomes one FlowCacheElement holding a request entry
 * handler, a request exit handler and an ordered list of flow managers. All of these are created
 * by reflection from configured class names. The element is stored under a FlowConfigCacheKey for
 * the child's product attribute. getFlowElement falls back to the "psai" product when the
 * requested product has none, and the cache itself is a lazily created singleton.
 */
package com.sydalia.api.retriever.execution.flow;

import com.sydalia.api.retriever.ARetrieverConfigCache;
import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.RequestEntry;
import com.sydalia.api.retriever.RequestEntryInterface;
import com.sydalia.api.retriever.RequestExit;
import com.sydalia.api.retriever.RequestExitInterface;
import com.sydalia.api.retriever.manager.ManagerInterface;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FlowCache extends ARetrieverConfigCache {
	private static final String FLOW_CONFIG_FOLDER_NAME    = "flow";
    private static final String FLOW_CONFIG_FILE_FILTER_STRING       = "flow.xml";
	private static final String REQUEST_ENTRY_HANDLER         = "requestEntryHandler";
	private static final String REQUEST_EXIT_HANDLER          = "requestExitHandler";
	private static final String FLOW_MANAGER                  = "flow";
	private static final String FLOW_MANAGER_CLASS            = "class-name";
    private static FlowCache m_instance = null;
    /**
     * Hold the default entry and exit handler classes once they are first resolved during a load;
     * because they are static, every later load shares them.
     */
    private static Class requestExitClassCache = null;
    private static Class requestEntryClassCache = null;

    private FlowCache()
    throws FocalPointException
    {
        super();
    }

    public static FlowCache getInstance()
    throws FocalPointException
    {
        // The instance is created on the first call only; every later call returns that same
        // instance.
        if (m_instance == null)
            m_instance = new FlowCache();
        return(m_instance);
    }
    protected void initConfigXmlFolderName()
    {
        setCacheXmlFolderName(FLOW_CONFIG_FOLDER_NAME);
    }

    protected void initFileNameFilterString()
    {
        setFileNameFilterString(FLOW_CONFIG_FILE_FILTER_STRING);
    }

    /**
     * Parses the file with external general and parameter entities turned off, then turns each
     * child of the root into a cached FlowCacheElement. Elements cached before a failure stay in
     * the cache.
     */
    protected void loadCacheFromXml(File xmlConfigFile)
    throws FocalPointException
    {
        Document doc = null;
        String productId = null;
        FlowCacheElement flowCacheElement = null;
        try
        {
            SAXBuilder saxBuilder = new SAXBuilder();
            // Do not resolve external entities
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = saxBuilder.build(xmlConfigFile);
            Iterator docIterator = doc.getRootElement().getChildren().iterator();
            while (docIterator.hasNext())
            {
                // Initialize the element to save to the new cache
                flowCacheElement = new FlowCacheElement();
            
                // Read the main product attribute
                Element element = (Element)docIterator.next();
                productId = element.getAttributeValue("product");

                // Read the class name attribute
                // for the request entry handler
                String requestEntryHandlerName = element.getAttributeValue(REQUEST_ENTRY_HANDLER);
                // The fallback class is RequestEntry: the component type of a zero-length
                // RequestEntry array is RequestEntry.class. It is remembered in the static field
                // so later children skip this step.
                Class requestEntryClass = requestEntryClassCache;
                if (requestEntryClass == null)
                {
                    RequestEntryInterface[] requestEntryArray = new RequestEntry[0];
                    requestEntryClass = requestEntryArray.getClass().getComponentType();
                    requestEntryClassCache = requestEntryClass;
                }
                // A missing or unloadable requestEntryHandler attribute yields the default class,
                // because getClass catches the exception Class.forName throws, including the one
                // for a null name.
                Class  requestEntryHandlerClass = getClass(REQUEST_ENTRY_HANDLER,
                                                           requestEntryHandlerName,
                                                           requestEntryClass);
                // Create an instance of the request
                // entry handler interface object
                // based on the configured class name
                try
                {
                    // If instantiation fails, the error is logged and the entry handler stays
                    // null, yet the element is still cached.
                    flowCacheElement.setRequestEntry((RequestEntryInterface)requestEntryHandlerClass.newInstance());
                }
                catch (Exception e)
                {
                    Logger.severe("9020604", new Object[] { requestEntryHandlerClass, FLOW_MANAGER },
                                  null);
                }

                // Read the class name attribute
                // for the request exit handler
                String requestExitHandlerName = element.getAttributeValue(REQUEST_EXIT_HANDLER);
                // Same defaulting as for the entry handler, with RequestExit as the fallback
                // class.
                Class requestExitClass = requestExitClassCache;
                if (requestExitClass == null)
                {
                    RequestExitInterface[] requestExitArray = new RequestExit[0];
                    requestExitClass = requestExitArray.getClass().getComponentType();
                    requestExitClassCache = requestExitClass;
                }
                Class  requestExitHandlerClass = getClass(REQUEST_EXIT_HANDLER,
                                                           requestExitHandlerName,
                                                           requestExitClass);
                // Create an instance of the request
                // exit handler interface object
                // based on the configured class name
                try
                {
                    flowCacheElement.setRequestExit((RequestExitInterface)requestExitHandlerClass.newInstance());
                }
                catch (Exception e)
                {
                    Logger.severe("9020604", new Object[] { requestExitHandlerClass, FLOW_MANAGER },
                                  null);
                }

                // Read the flow managers for the product
                Iterator flowIterator = element.getChildren().iterator();
                if (flowIterator.hasNext())
                {
                    // Counts only managers that were created, so positions stay contiguous and
                    // each add appends. With three flow children where the second fails, the first
                    // and third land at positions 0 and 1.
                    int i =0;
                    
                    while (flowIterator.hasNext())
                    {
                        // Get the then next first level child node
                        Element flowElement = (Element)flowIterator.next();
                    
                    	// Read the mandatory flow manager class name
                    	Element flowClassElement = flowElement.getChild(FLOW_MANAGER_CLASS);
                    	// A flow child without a class-name child makes getChild return null. The
                    	// resulting exception is caught by the outer handler, which ends the load
                    	// of this whole file.
                    	String flowClassName = flowClassElement.getText();
                    	
                    	// There is no default here: an unloadable class gives null, so newInstance
                    	// below throws, the inner catch logs it, and the position is not used.
                    	Class flowClass = getClass(FLOW_MANAGER, flowClassName, null);
                    	
                    	// Create an instance of the flow manager
                        try
                        {
                            flowCacheElement.addFlowManagers(i, (ManagerInterface)flowClass.newInstance());
                            i++;
                        }
                        catch (Exception e)
                        {
                            Logger.severe("9020604", new Object[] { flowClass, FLOW_MANAGER },
                            		      null);
                        }	
                    }
                }
                
                // Add the FlowCacheElement to the cache
                addFlow(productId, flowCacheElement);
            }
        }
        catch (Exception jdomex)
        {
            // Any failure while parsing or reading the file is logged and rethrown as a
            // FocalPointException carrying code 9020013, with the original exception as its cause.
            String errorCode = "9020013";
            // getClass() here is Object's no-argument method, not the private three-argument
            // helper below, so the logged name is this cache's class name.
            Logger.severe(errorCode, new Object[] { getClass().getName() }, null);
            throw new FocalPointException(9020013, Logger.getLogMSG(errorCode, new Object[] { getClass().getName() }), jdomex);
        }
    }

    /**
     * Returns the loaded class for className, or defaultClass (which may be null) when loading
     * throws for any reason. entryName is used only in the log text.
     */
    private Class getClass(String entryName, String className, Class defaultClass)
    {
        Class returnClass = null;
        try
        {
            returnClass = Class.forName(className);
        }
        catch (Exception e)
        {
            returnClass = defaultClass;
            // Checked first so the message string is built only when finest logging is on.
            if (Logger.isLoggerLevelEnabled(Logger.FINEST))
                Logger.finest("No class defined for " + entryName + " using default "
                                + returnClass, null);
        }

        return(returnClass);
    }

    /**
     * Returns the element for the product, else the one configured for "psai", else null; for
     * example, an unconfigured product "x" gets the "psai" flow.
     */
    public FlowCacheElement getFlowElement(String productId)
    {
        FlowConfigCacheKey key = new FlowConfigCacheKey(productId);
        FlowCacheElement flowElement = (FlowCacheElement)getCachedValue(key);
        if (flowElement == null)
        {
            // The flow handler is not found in the cache for
            // the given product Id. Try to find the
            // flow using the API product id.

            FlowConfigCacheKey apiFlowKey = new FlowConfigCacheKey("psai");
            flowElement = (FlowCacheElement)getCachedValue(apiFlowKey);
        }

        return(flowElement);
    }

    private void addFlow(String productId, FlowCacheElement element)
    {
        // Children without a product attribute are dropped without any log message.
        if (productId == null)
            return;

        if (element == null)
            return;

        FlowConfigCacheKey key = new FlowConfigCacheKey(productId);
        addToCache(key, element);
    }

    /**
     * Debug output that prints a header line, the key and the element's toString for every cached
     * entry.
     */
    private void printCache()
    {
        Iterator it = getCacheEntriesIterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            FlowConfigCacheKey flowCacheKey = (FlowConfigCacheKey)entry.getKey();
            FlowCacheElement flowCacheElement = (FlowCacheElement)entry.getValue();

            System.out.println("Printing cache");
            System.out.println("flow cache key: " + flowCacheKey.toString());
            System.out.println(flowCacheElement.toString());
        }
    }

    /**
     * Command-line entry that obtains the singleton and prints its contents, reporting any
     * exception on standard error.
     */
    public static void main(String[] args)
    {
        try
        {
            FlowCache cache = FlowCache.getInstance();
            cache.printCache();
        }
        catch (Exception e)
        {
            System.err.println("Exception ... :-(");
            e.printStackTrace();
        }
    }
}
