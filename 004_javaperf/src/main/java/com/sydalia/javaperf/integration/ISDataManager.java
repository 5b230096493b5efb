/*
 * Keeps a process-wide cache of InstanceID records under three keys (the numeric instance id,
 * "host:jvmId" and "host:jvmId:envId") and fills it on demand. A lookup first reads its table
 * without locking. On a miss it takes refreshLock and reads again. If the entry is still absent,
 * it sends the request stored in predef_req.xml in the global config directory through a
 * ClientRequestor, and parseResponse writes every returned row into all three tables before the
 * lookup is repeated. Entries are only added or replaced, never removed, and a lookup that still
 * misses or whose refresh fails returns null after logging.
 */
package com.sydalia.javaperf.integration;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class ISDataManager {
    /**
     * Maps the instance id as decimal text, e.g. "42", to its InstanceID; parseResponse uses the
     * raw INST_ID text as key, so a lookup through String.valueOf matches only when that text has
     * no leading zeros or spaces.
     */
    private Hashtable instanceMappings = null;
    /**
     * Keyed by SERV_NAME + ":" + INST_NAME, e.g. host "h1" and JVM id "j1" give "h1:j1".
     */
    private Hashtable instanceMappingsByJVMID = null;
    /**
     * Keyed by host, JVM id and ENV_ID joined with ":", e.g. "h1:j1:e1"; a row without an ENV_ID
     * element yields a key ending in ":null".
     */
    private Hashtable instanceMappingsByJVMHostEnv = null;
    /**
     * Held around every refresh started by the getInstance methods, so no two of those refreshes
     * send requests or write the tables at the same time.
     */
    private final Object refreshLock = new Object();
    private static ISDataManager theISDataManager = null;
    private static final Trace trace =
            Trace.getInstance(ISDataManager.class);

    private ISDataManager() {
        instanceMappings = new Hashtable();
        instanceMappingsByJVMID = new Hashtable();
        instanceMappingsByJVMHostEnv = new Hashtable();
    }

    /**
     * Creates the singleton lazily; the second null check inside the class lock keeps two
     * concurrent first callers from each building one.
     */
    public static ISDataManager getISDataManager() {
        if (theISDataManager == null) {
            synchronized (ISDataManager.class) {
                if (theISDataManager == null) {
                    theISDataManager = new ISDataManager();
                }
            }
        }
        return theISDataManager;
    }

    /**
     * Provides a ClientRequestor that can be used to send requests and receive
     * responses.
     */
    protected ClientRequestor getClientRequestor()
            throws PssInternalException {
        // Builds a fresh requestor on each call; none is kept between refreshes, and subclasses
        // may override this to supply their own.
        ClientRequestor requestor =
                new ClientRequestor("pw-data-retrieve");
        return requestor;
    }


    public InstanceID getInstance(long instanceId) {
        InstanceID instance = null;
        String instanceStr = String.valueOf(instanceId);

        // Unlocked fast path: a hit returns without touching refreshLock.
        instance = (InstanceID) instanceMappings.get(instanceStr);
        if (instance == null) {
            synchronized (refreshLock) {
                // Read again under the lock so a thread that waited while another refreshed now
                // finds the entry and skips a second request.
                instance = (InstanceID) instanceMappings.get(instanceStr);
                if (instance == null) {
                    try {
                        trace.log(TraceLevel.DEBUG,
                                "instance-id " + instanceId +
                                " not found in local hash table");
                        Document queryDoc =
                                new SAXBuilder().build(new FileInputStream(
                                        ConfigManager.getGlobalConfigDirectoryName() + File.separator +
                                        "predef_req.xml"));
                        trace.log(TraceLevel.DEBUG,
                                "Requesting installed instances with request:" +
                                new XMLOutputter().outputString(queryDoc));
                        ClientData data = new ClientData(queryDoc);
                        ClientData resp = getClientRequestor().sendAndReceive(data);
                        Document result = null;
                        try {
                            // If extracting the document throws, the error is logged and result
                            // stays null, so the raw input stream is parsed below instead.
                            result = resp.getReturnedXml();
                        } catch (Exception e) {
                            trace.log(TraceLevel.ERROR,
                                    "Exception getting instance id results", e);
                        }

                        if (null == result) {
                            SAXBuilder builder = new SAXBuilder();
                            // the response is received remotely; do not resolve external entities
                            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            result = builder.build(resp.getReturnedInputStream());
                        }
                        // Loads every returned row, not only the requested one, so later lookups
                        // by any of the three keys for those instances hit the cache.
                        parseResponse(result);
                        // Still null when the response held no row with this id.
                        instance = (InstanceID) instanceMappings.get("" + instanceId);
                        trace.log(TraceLevel.DEBUG, new XMLOutputter().outputString(result));
                    } catch (Exception e) {
                        // Any failure (missing config file, request error, unparsable reply,
                        // non-numeric INST_ID) is logged here and the method returns null, because
                        // instance is assigned only after a successful parse.
                        trace.log(TraceLevel.ERROR,
                                "Unexpected error", e);
                    }

                }
            }
        }
        return instance;
    }

    /**
     * Same miss-and-refresh scheme as getInstance(long), keyed by "host:jvmId" and sharing the
     * refresh lock, so only one refresh runs at a time.
     */
    public InstanceID getInstance(String host, String jvmId) {
        InstanceID instance = null;
        String key = host + ":" + jvmId;

        instance = (InstanceID) instanceMappingsByJVMID.get(key);
        if (instance == null) {
            synchronized (refreshLock) {
                instance = (InstanceID) instanceMappingsByJVMID.get(key);
                if (instance == null) {
                    try {
                        trace.log(TraceLevel.DEBUG,
                                "jvmid " + key + " not found in local hash table");

                        // Refreshes all three tables, not just the JVM-id one.
                        updateCaches();
                        instance = (InstanceID) instanceMappingsByJVMID.get(key);
                    } catch (Exception e) {
                        trace.log(TraceLevel.ERROR,
                                "Unexpected error", e);
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Returns 0 when the root element can't be read (for example a null document) and otherwise 1,
     * even with no rowset or no rows. Each INST_ID must parse as a long, or NumberFormatException
     * leaves the loop and reaches the caller with earlier rows already stored. A row whose key
     * already exists replaces the earlier entry in that table.
     */
    public int parseResponse(Document result) throws Exception {

        String instanceId = null;
        String jvmid = null;
        String host = null;
        String apptierId = null;
        String envId = null;
        Element rowset = null;

        try {
            rowset = result.getRootElement().getChild("rowset");
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        if (null != rowset) {
            List rows = rowset.getChildren("row");
            Iterator i = rows.iterator();
            while (i.hasNext()) {
                Element row = (Element) i.next();
                instanceId = row.getChildText("INST_ID");
                jvmid = row.getChildText("INST_NAME");
                host = row.getChildText("SERV_NAME");
                apptierId = row.getChildText("APPTIER_ID");
                envId = row.getChildText("ENV_ID");
                InstanceID instanceIdInstance =
                        new InstanceID(Long.parseLong(instanceId), host, jvmid, apptierId, envId);
                instanceMappings.put(instanceId, instanceIdInstance);
                instanceMappingsByJVMID.put(host + ":" + jvmid, instanceIdInstance);
                instanceMappingsByJVMHostEnv.put(host + ":" + jvmid + ":" + envId, instanceIdInstance);
            }
        }
        return 1;
    }

    /**
     * Like getInstance(String, String) but also keyed by environment, so instances sharing host
     * and JVM id in different environments stay apart; a null envId is looked up as e.g.
     * "h1:j1:null".
     */
    public InstanceID getInstance(String host, String jvmId, String envId) {
        InstanceID instance = null;
        String key = host + ":" + jvmId + ":" + envId;

        instance = (InstanceID) instanceMappingsByJVMHostEnv.get(key);
        if (instance == null) {
            synchronized (refreshLock) {
                instance = (InstanceID) instanceMappingsByJVMHostEnv.get(key);
                if (instance == null) {
                    try {
                        trace.log(TraceLevel.DEBUG,
                                "jvmid " + key + " not found in local hash table");

                        updateCaches();
                        instance = (InstanceID) instanceMappingsByJVMHostEnv.get(key);
                    } catch (Exception e) {
                        trace.log(TraceLevel.ERROR,
                                "Unexpected error", e);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Performs the same request-and-parse steps as the miss path of getInstance(long); both
     * callers hold refreshLock around it and log the exceptions it throws.
     */
    private void updateCaches() throws Exception {
        Document queryDoc =
                new SAXBuilder().build(new FileInputStream(
                        ConfigManager.getGlobalConfigDirectoryName() + File.separator +
                        "predef_req.xml"));
        trace.log(TraceLevel.DEBUG,
                "Requesting installed instances with request:" +
                new XMLOutputter().outputString(queryDoc));
        ClientData data = new ClientData(queryDoc);
        ClientData resp = getClientRequestor().sendAndReceive(data);
        Document result = null;
        // extract returned xml from ClientData
        try {
            result = resp.getReturnedXml();
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR,
                    "Exception getting instance id results", e);
        }

        if (null == result) {
            SAXBuilder builder = new SAXBuilder();
            // the response is received remotely; do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            result = builder.build(resp.getReturnedInputStream());
        }
        parseResponse(result);
        trace.log(TraceLevel.DEBUG, new XMLOutputter().outputString(result));

    }
}
