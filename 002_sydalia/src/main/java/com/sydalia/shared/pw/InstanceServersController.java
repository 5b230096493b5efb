/*
 * Translates between numeric instance ids and instance/server name pairs through two static caches
 * filled by the getAllInstances predefined query. Each lookup reads its cache first. On a miss it
 * reloads the caches from the query and reads once more, returning null (for names) or 0 (for an
 * id) if the entry is still absent. A reload builds a new id map but only adds to the name map, so
 * name keys from earlier loads stay in it.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.logger.InstanceNameTranslator;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Document;
import org.jdom.Element;

public class InstanceServersController implements InstanceNameTranslator {

    private static InstanceServersController singelton = null;

    /**
     * Maps an id to {instance name, server name}; refreash swaps in a new map, and volatile lets
     * readers see the new reference.
     */
    private static volatile Map<Integer, String[]> ht = new ConcurrentHashMap<Integer, String[]>();
    /**
     * Keyed by the instance name followed directly by the server name, e.g. "inst1" and "srvA"
     * give "inst1srvA"; getInstanceIdByNames builds its key the same way.
     */
    private static Map<String, Integer> htByNames = new ConcurrentHashMap<String, Integer>();

    public String getInstanceNameByID(int instanceID) {
        String[] tmp = null;
        String instanceName = null;

        // Ids 0 and -1 return null without reading the cache or reloading.
        if (instanceID != 0 && instanceID != -1) {
            tmp = ht.get(new Integer(instanceID));

            if (tmp == null) {
                refreash();
                tmp = ht.get(new Integer(instanceID));
                if (tmp != null) {
                    instanceName = tmp[0];
                }
            } else {
                instanceName = tmp[0];
            }
        }

        return (instanceName);
    }

    public String getServerNameByInstanceID(int instanceID) {
        String[] tmp = null;
        String server = null;

        if (instanceID != 0 && instanceID != -1) {
            tmp = ht.get(new Integer(instanceID));

            if (tmp == null) {
                refreash();
                tmp = ht.get(new Integer(instanceID));
                if (tmp != null) {
                    server = tmp[1];
                }
            } else {
                server = tmp[1];
            }
        }

        return (server);
    }

    public int getInstanceIdByNames(String instanceName, String serverName) {
        int instance = 0;

        if (instanceName != null && serverName != null) {
            Integer inst = htByNames.get(instanceName + serverName);

            if (inst == null) {
                refreash();
                inst = htByNames.get(instanceName + serverName);

                if (inst != null) {
                    instance = inst.intValue();
                }
            } else {
                instance = inst.intValue();
            }
        }

        return (instance);
    }

    /**
     * ht is replaced by an empty map before the query runs, so lookups made in the meantime miss
     * and start their own reload. Any exception, from the query or from a row that lacks a child
     * or holds a non-numeric id, ends the load with no report and leaves ht with only the rows
     * read so far.
     */
    private void refreash() {
        try {

            ht = new ConcurrentHashMap<Integer, String[]>();

            QueriesBuilder qb = new QueriesBuilder("pw", true);

            qb.addPreDefinedRequest("getAllInstances", "getAllInstances", "ps_pw_predefined_queries.xml", null, null,
                                    null);

            Document doc = qb.sendRequestToPW().getReturnedXml();

            Element rowset = doc.getRootElement().getChild("rowset");

            List<Element> rows = XmlUtility.getChildren(rowset, "row");

            for (Iterator<Element> i = rows.iterator(); i.hasNext();) {
                Element item = i.next();
                Integer instanceId = new Integer(item.getChild("INSTANCE_ID").getText());
                String instanceName = item.getChild("INSTANCE_NAME").getText();
                String serverName = item.getChild("SERVER_NAME").getText();

                String[] tmp = new String[] {instanceName, serverName};
                ht.put(instanceId, tmp);
                htByNames.put((instanceName + serverName), instanceId);
            }
        } catch (Exception ex) {
        }
    }

    public static InstanceServersController getInstance() {

        // Every call takes the class lock, and the first call creates the single instance.
        synchronized (InstanceServersController.class) {
            if (singelton == null) {
                singelton = new InstanceServersController();
            }
            return singelton;
        }
    }

    public static void main(String[] args) {
    }
}
