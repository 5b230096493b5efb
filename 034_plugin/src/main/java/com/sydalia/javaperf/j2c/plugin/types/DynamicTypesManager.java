package com.sydalia.javaperf.j2c.plugin.types;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class keeps a representation of the current data use types that exist in the Java collector registry.
 * Current types are identified by their class names (for static/dynamic instrumented classes) and ComponentType names
 * (for EUMs).
 * <br/>
 * The way this class works is it initializes itself with the current types in the registry and whenever it encounters a
 * new type it performs an update from FP which gets the updated types from the registry without the same type
 * being entered more than once.
 * <br/>
 * If the request to FP fails then the class will try to read the types from the registry directly. If this fails as
 * well the collector will default the type to CUSTOM_TYPE so some instances may appear under different types.
 *
 */
public class DynamicTypesManager {

    /**
     * Created lazily in getInstance under the class lock, and never reset afterwards.
     */
    private static DynamicTypesManager instance = null;

    /** The name of the type used as a fallback when a type is unknown*/
    public static final String CUSTOM_TYPE = "JEIS_CUSTOM_SUM";

    protected static final String REGISTRY_DYNAMIC_TYPES_PREFIX = "/registry/products/j2ee/dynamic-types/j2ee/types/";

    private static final String TYPE_NAME_ATTRIBUTE = "name";

    protected static final String REGISTRY_TYPE_COLUMS = "column";

    protected static final String FP_RESPONSE_TYPES_ELEMENT = "types";

    private static final String DYNAMIC_TYPES_THREAD = "Dynamic Types Thread";

    /**
     * The class literal is cached in a static field filled on first use, as in getInstance.
     */
    private static final Trace trace = Trace.getInstance(DynamicTypesManager.dynamicTypesManagerClass == null ? (DynamicTypesManager.dynamicTypesManagerClass = classForName("com.sydalia.javaperf.j2c.plugin.types.DynamicTypesManager")) : DynamicTypesManager.dynamicTypesManagerClass);
    /*
     * ------------------------- private members -------------------------
     */
    /** A mapping of type names to their columns*/
    private Map types;

    /** A set containing the type names that are not yet known*/
    private Set dirtyTypes;

    /** A flag indicating whether or not a refresh needs to be performed*/
    private boolean needsRefresh = false;

    /**
     * Private constructor, create a new instance of Dynamic Types Manager
     */
    private DynamicTypesManager() {
        // Empty at first, so each get returns CUSTOM_TYPE until the first refresh fills it.
        types = Collections.unmodifiableMap(new TypesMap());
        dirtyTypes = new LinkedHashSet();
        // initialize the types map
        refreshTypes(true);
    }

    /**
     * Returns DynamicTypesManager instance
     * @return singleton DynamicTypesManager instance
     */
    public static DynamicTypesManager getInstance() {
    	// Locks on the Class object, which is the same monitor a static synchronized method would
    	// use.
    	Class c = dynamicTypesManagerClass == null ? (dynamicTypesManagerClass = classForName("com.sydalia.javaperf.j2c.plugin.types.DynamicTypesManager")) : dynamicTypesManagerClass;
        synchronized (c) {
            if (instance == null) {
                instance = new DynamicTypesManager();
            }
            return instance;
        }
    }

    /**
     * Returns an unmodifiable map of the current types in the system
     * @return types as Map
     */
    public Map getTypesMap() {
        return types;
    }

    /**
     * Get the actual type for a type name, and mark it dirty if it is not known
     * @param type : the type name
     * @return actual type
     */
    public String getType(String type) {
        String ret = (String) types.get(type);

        // that means that the type needs to be updated...
        if (ret == CUSTOM_TYPE) {
            synchronized (dirtyTypes) {
                // Only the thread that newly marks the type triggers the synchronous refresh; the
                // others block on dirtyTypes and then reread.
                if (addDirtyType(type)) {
                    refreshTypes(false);
                }
            }
            // re-acquire the type
            ret = (String) types.get(type);

            // Reference comparison works because TypesMap.get returns the CUSTOM_TYPE constant
            // itself for misses. Stored values are uppercased copies, so they never match by
            // reference.
            if (ret == CUSTOM_TYPE) {
                trace.log(TraceLevel.WARNING, new StringBuffer().append("Update for dynamic type ").append(type).append(" failed, falling back to ").append(CUSTOM_TYPE).toString());
            }
        }
        return ret;
    }

    /**
     * Performs a types refresh with either by requesting the types from FP or by reading the current types
     * from the registry
     * @param forceRefresh - forces to refresh even if no new types was found
     */
    public void refreshTypes(boolean forceRefresh) {
        synchronized (dirtyTypes) {
            // Flag and dirty set are read and cleared under the same lock that addDirtyType takes,
            // so no mark is lost between them.
            if (needsRefresh || forceRefresh) {
                needsRefresh = false;
                Element typesRoot = null;
                boolean updated = false;
                // FP is asked only when specific types are missing; otherwise the registry is the
                // only source.
                if (dirtyTypes.size() > 0) {
                    trace.log(TraceLevel.INFO, new StringBuffer().append("Sending new types request to FP for types: ").append(dirtyTypes.toString()).toString());
                    try {
                        Document request = createFPRequest();
                        // now send our message to FP
                        ClientRequestor requestor = new ClientRequestor("tp-je-comm-agent", "/product_n_code/TP/FP");
                        ClientData clientData = new ClientData(request);
                        clientData = requestor.sendAndReceive(clientData);
                        XmlBuilder builder = new XmlBuilder(clientData.getReturnedInputStream());
                        Document response = builder.getDocument();
                        // first get the "request" element
                        Element requestWrapper = response.getRootElement().getChild("request");
                        if (requestWrapper != null) {
                            // now get the "types" element from the response
                            typesRoot = requestWrapper.getChild(FP_RESPONSE_TYPES_ELEMENT);
                        }
                        // make sure that we actually got something back from FP
                        if (typesRoot == null) {
                            trace.log(TraceLevel.WARNING, "Error getting types from FP response, will attempt to read from registry");
                            // now try to retrieve from the registry in case FP return null
                        } else {
                            trace.log(TraceLevel.INFO, "Updating types from FP response");
                            //  build the new types map
                            getNewTypes(typesRoot);
                            // so that later on we will know to clear the dirty types
                            updated = true;
                        }
                        // if anything goes wrong with parsing just read from the registry
                    } catch (Exception e) {
                        trace.log(TraceLevel.ERROR, "Could not update dirty types with FP", e);
                    }
                }
                // either the request to FP failed or the dirtyTypes size was zero
                // so we attempt to read the registry
                if (!updated) {
                    try {
                        trace.log(TraceLevel.INFO, "Updating types from registry");
                        typesRoot = QuickRegistry.getTree(REGISTRY_DYNAMIC_TYPES_PREFIX);

                        //  make sure that we actually got something back from the registry
                        if (typesRoot == null) {
                            trace.log(TraceLevel.WARNING, "Error getting types from registry");
                        } else {
                            trace.log(TraceLevel.INFO, "Updating types from registry entry");
                            //  build the new types map
                            getNewTypes(typesRoot);
                            // so that later on we will know to clear the dirty types
                            updated = true;
                        }
                        // if anything goes wrong the previous configuration stays
                    } catch (Exception e) {
                        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                            trace.log(TraceLevel.DEBUG, "Could not read dynamic types from registry", e);
                        } else {
                            trace.log(TraceLevel.ERROR, "Could not read dynamic types from registry. For more details raise the log level to debug.");
                        }
                    }
                }
                if (!updated) {
                    trace.log(TraceLevel.ERROR, "Error in retrieving dynamic types. Staying with previous configuration");
                } else {
                    trace.log(TraceLevel.INFO, "Types update finished successfully");
                }
                // Dirty types are cleared even when both sources failed. Those names are not
                // requested again until a later miss marks them, because each miss through
                // TypesMap.get adds the name back.
                dirtyTypes.clear();
            }
        }
    }

    /**
     * Add new types.
     * @param typesRoot - the xml element that contains the new types that need to be added.
     */
    private void getNewTypes(Element typesRoot) {
        Map newTypesMap = new TypesMap();
        Element type;
        // iterate over the types in the response and get them
        Iterator typesIterator = typesRoot.getChildren().iterator();
        while (typesIterator.hasNext()) {
            type = (Element) typesIterator.next();
            // extract the type and its name
            newTypesMap.put(type.getAttribute(TYPE_NAME_ATTRIBUTE).getValue(), type.getChildText(REGISTRY_TYPE_COLUMS));
        }
        // set the local reference
        newTypesMap = Collections.unmodifiableMap(newTypesMap);
        // The new map is built fully before it is published, so concurrent readers see either the
        // old or the new map, never a partial one.
        types = newTypesMap;
    }

    /**
     * Run the types refresh in a new thread and return immediately
     * @param forceRefresh - forces the refresh even if no new type was found
     */
    public void asyncRefreshTypes(boolean forceRefresh) {
        // needsRefresh is read here without the lock, so it may be stale; refreshTypes checks it
        // again under the lock.
        if (needsRefresh || forceRefresh) {
            Thread dynamicTypesThread = new Thread() {

                public void run() {
                    // The parameter is captured by the anonymous class, which requires it to be
                    // effectively final in newer Java versions.
                    refreshTypes(forceRefresh);
                }
            };
            dynamicTypesThread.setName(DYNAMIC_TYPES_THREAD);
            // Daemon, so a pending refresh does not keep the JVM alive at shutdown.
            dynamicTypesThread.setDaemon(true);
            dynamicTypesThread.start();
        }
    }

    /**
     * Adds a new type to the dirty Types Set
     * @param type - the type that needs to be added
     * @return true if the type was unknown and has been added, false otherwise
     */
    private boolean addDirtyType(String type) {
        synchronized (dirtyTypes) {
            // types is replaced as a whole, so this check sees the snapshot current at the moment
            // of the call.
            if (!types.containsKey(type)) {
                dirtyTypes.add(type);
                needsRefresh = true;
                return true;
            } else
                return false;
        }
    }

    /**
     * Some methods in this class perform lookups based on the map's keys, yet there are cases where the keys coming from
     * the registry and/or FP are returned in a different case (e.g. MY_CLASS in the map and my_class returned). To solve
     * these scenarios all keys are normalized to uppercase.
     */
    private static String toNormallizedTypeName(Object val) {
        // Throws NullPointerException for a null key or value, so the map holds neither.
        return val.toString().toUpperCase();
    }

    private Document createFPRequest() {
        Element root = new Element("root");
        Element request = new Element("request");
        request.setAttribute("key", "new_dynamic_types");
        request.setAttribute("id", "new_dynamic_types");
        request.setAttribute("code", "tp-je-comm-agent");
        request.setAttribute("product", "TP/FP");
        root.addContent(request);
        Element referral = new Element("referral");
        referral.addContent(new Element("sphere").setText("JE-COLLECTOR"));
        referral.addContent(new Element("entity").setText("DYNAMIC_TYPE"));
        referral.addContent(new Element("method").setText("NEW_TYPES"));
        request.addContent(referral);
        // put the list of the new types in a comma separated form
        StringBuffer bf = new StringBuffer();
        // Must be called while holding the dirtyTypes lock, as refreshTypes does, because the set
        // is iterated here.
        Iterator typeItr = dirtyTypes.iterator();
        while (typeItr.hasNext()) {
            bf.append(typeItr.next());
            if (typeItr.hasNext()) {
                bf.append(",");
            }
        }
        Element value = new Element("value");
        value.setText(bf.toString());
        // The names are sent comma separated under a predicate keyed LISTS, for example "A,B".
        Element parameters = new Element("parameters").addContent(new Element("context").addContent(new Element("navigation").addContent(new Element("predicate").setAttribute("key", "LISTS").addContent(value))));
        request.addContent(parameters);
        return new Document(root);
    }

    static Class dynamicTypesManagerClass;
	static Class classForName(String className){try{return Class.forName(className);}catch(ClassNotFoundException e){throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);}}

    private static class TypesMap extends HashMap {

        public Object get(Object key) {
            // A miss returns CUSTOM_TYPE instead of null and marks the key dirty. Through
            // getInstance this acquires the class lock while possibly holding the dirtyTypes lock.
            Object ret = super.get(toNormallizedTypeName(key));
            if (ret != null)
                return ret;
            else {
                DynamicTypesManager.getInstance().addDirtyType(key.toString());
                return CUSTOM_TYPE;
            }
        }

        public boolean containsKey(Object key) {
            return super.containsKey(toNormallizedTypeName(key));
        }

        public Object put(Object key, Object value) {
            // Keys and values are both uppercased, so a type read from FP or the registry comes
            // back uppercased.
            return super.put(toNormallizedTypeName(key), toNormallizedTypeName(value));
        }

        public void putAll(Map map) {
            Map.Entry entry;
            Iterator entriesItr = map.entrySet().iterator();
            while (entriesItr.hasNext()) {
                entry = (Map.Entry) entriesItr.next();
                put(entry.getKey(), entry.getValue());
            }
        }

        public Object remove(Object key) {
            return super.remove(toNormallizedTypeName(key));
        }
    }
}
