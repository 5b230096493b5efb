package com.sydalia.javaperf.integration.query;

import com.sydalia.javaperf.util.ConfigManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * <p>The InstanceIdQuery object runs a request to the i3 Focal Point
 * to gather the list of instances for a given
 * technology.</p>
 *
 */
public class InstanceIdQuery extends CachedQuery {
    
    //The name of the file that contains the XML queries to use
    private static final String CUSTOM_PREDEFINED_QUERIES = "in_je_predefined_queries.xml";
    /**
     * Keyed by server name concatenated with instance name; rebuilt on every processResults call.
     */
    private HashMap instances;
    
    /**
     * Constructs a new InstanceIdQuery that will query the i3 Focal Point
     * for a list of instances and their IDs that match the given technology
     * @param technology the technology (Tuxedo, Oracle Apps, etc.)
     */
    public InstanceIdQuery(String technology) {
        // Uses the same predefined query name as InstanceIdEnvQuery but a cache file without an
        // environment part.
        super(CUSTOM_PREDEFINED_QUERIES, "GetInstanceByTech", getCacheFileName(technology));
        instances = new HashMap();
    }
    
    /**
     * Example: technology "Tuxedo" gives "<global config dir>/i3-ince-Tuxedo-cache.xml".
     */
    public static String getCacheFileName(String technology) {
        StringBuffer temp = new StringBuffer(ConfigManager.getGlobalConfigDirectoryName());
        temp.append("/");
        temp.append("i3-ince-");
        temp.append(technology);
        temp.append("-cache.xml");
        return temp.toString();
    }
    
    protected void processResults(Document doc) throws InfrastructureQueryException {
        // Cleared first so instances missing from the new result are dropped.
        instances.clear();
        
        List list = doc.getRootElement().getChild("rowset").getChildren("row");
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Element row = (Element) i.next();
            String instanceId = row.getChildText("INST_ID");
            String instanceName = row.getChildText("INST_NAME");
            String serverName = row.getChildText("SERV_NAME");
            
            // Every row is kept regardless of environment. Keys have no separator, so distinct
            // pairs can collide and the last row wins; a non-numeric INST_ID throws
            // NumberFormatException.
            instances.put(serverName + instanceName,
            new Instance(serverName, instanceName, Integer.parseInt(instanceId)));
        }
    }
    
    /**
     * Returns -1 when no instance is stored under host + jvm.
     */
    public int getInstanceId(String host, String jvm) {
        Instance instance = (Instance) instances.get(host + jvm);
        if (instance == null)
            return -1;
        
        return instance.getInstanceId();
    }
    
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
