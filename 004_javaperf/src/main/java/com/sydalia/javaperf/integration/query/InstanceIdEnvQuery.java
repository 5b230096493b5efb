package com.sydalia.javaperf.integration.query;

import com.sydalia.javaperf.util.ConfigManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * <p>The InstanceIdEnvQuery object runs a request to the i3 Focal Point
 * to gather the list of instances for a given
 * technology and environment.</p>
 *
 */
public class InstanceIdEnvQuery extends CachedQuery {
    
    //The name of the file that contains the XML queries to use
    private static final String CUSTOM_PREDEFINED_QUERIES = "in_je_predefined_queries.xml";
    /**
     * Keyed by server name concatenated with instance name; rebuilt from scratch on every
     * processResults call.
     */
    private HashMap instances;
    private String technology;
    private String env;
    
    /**
     * Constructs a new InstanceIdEnvQuery that will query the i3 Focal Point
     * for a list of instances and their IDs that match the given technology
     * and environment
     * @param technology the technology (Tuxedo, Oracle Apps, etc.)
     * @param env the environment we are currently running in (development,
     * validation, production, etc.)
     */
    public InstanceIdEnvQuery(String technology, String env) {
        // getCacheFileName is static so the cache path can be built before the superclass
        // constructor runs.
        super(CUSTOM_PREDEFINED_QUERIES, "GetInstanceByTech", getCacheFileName(technology, env));
        instances = new HashMap();
        this.technology = technology;
        this.env = env;
    }
    
    /**
     * Example: technology "Tuxedo", env "prod" gives "<global config
     * dir>/i3-ince-Tuxedo-prod-cache.xml", so each technology and environment pair gets its own
     * cache file.
     */
    public static String getCacheFileName(String technology, String env) {
        StringBuffer temp = new StringBuffer(ConfigManager.getGlobalConfigDirectoryName());
        temp.append("/");
        temp.append("i3-ince-");
        temp.append(technology);
        temp.append("-");
        temp.append(env);
        temp.append("-cache.xml");
        return temp.toString();
    }
    
    protected void processResults(Document doc) throws InfrastructureQueryException {
        // Cleared first so rows dropped from the latest result do not linger from an earlier run.
        instances.clear();
        
        // Throws NullPointerException if the document has no "rowset" child; an empty rowset
        // leaves the map empty.
        List rows = doc.getRootElement().getChild("rowset").getChildren("row");
        for (Iterator i = rows.iterator(); i.hasNext(); ) {
            Element row = (Element) i.next();
            String envId = row.getChildText("ENV_ID");
            String instanceId = row.getChildText("INST_ID");
            String instanceName = row.getChildText("INST_NAME");
            String serverName = row.getChildText("SERV_NAME");
            
            //If we are looking for only a certain environment, and this
            //record isn't it, then don't actually add it.
            if (env != null && !env.equals("null") &&
            !env.equals(envId))
                continue;
            
            // Keys are a plain concatenation with no separator, so "ab"+"c" and "a"+"bc" collide
            // and the later row replaces the earlier. A non-numeric INST_ID throws
            // NumberFormatException and stops processing the remaining rows.
            instances.put(serverName + instanceName,
            new Instance(serverName, instanceName, Integer.parseInt(instanceId)));
        }
    }
    
    /**
     * Returns -1 when no instance matches; host and jvm must be joined the same way the keys were
     * built.
     */
    public int getInstanceId(String host, String jvm) {
        Instance instance = (Instance) instances.get(host + jvm);
        if (instance == null)
            return -1;
        
        return instance.getInstanceId();
    }
    
    /**
     * HashMap.values() never returns null, so this always yields an iterator, possibly over no
     * elements, in no defined order.
     */
    public Iterator getInstances() {
        Collection c = instances.values();
        if (c == null)
            return null;
        return c.iterator();
    }
    
    public class Instance {
        private String hostName;
        private String jvmId;
        private int instanceId;
        
        public Instance(String hostName, String jvmId, int instanceId) {
            this.hostName = hostName;
            this.jvmId = jvmId;
            this.instanceId = instanceId;
        }
        
        public String getHostName() {
            return hostName;
        }
        
        public String getJvmId() {
            return jvmId;
        }
        
        public int getInstanceId() {
            return instanceId;
        }
        
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(getClass().getName() + " {\n");
            sb.append("    hostName: " + hostName + "\n");
            sb.append("    jvmId: " + jvmId + "\n");
            sb.append("    instanceId: " + instanceId + "\n");
            sb.append("}\n");
            return sb.toString();
        }
    }
}
