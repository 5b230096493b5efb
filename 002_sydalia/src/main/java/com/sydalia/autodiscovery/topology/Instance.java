/*
 * Models one application instance running on a server, keeping its data in the inherited property
 * store and linking it to a Server and to the sockets it uses. The host-name constructors build a
 * Server named after the host with the same discovery status; setProperty mirrors the instance
 * name into the entity name, which equals later falls back on. toElement writes the properties as
 * sorted XML, compareTo orders instances by server, product and then full properties, and hashCode
 * keys on server name and pid so equal instances hash alike.
 */
package com.sydalia.autodiscovery.topology;

import com.sydalia.autodiscovery.shared.util.XMLWriteSerializable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * This class represents an instance of an application (oracle, weblogic, mail
 * etc.) that runs on a certain server.
 */
public class Instance extends AbstractTopologyEntity implements XMLWriteSerializable, Comparable {

    private static final long serialVersionUID = -2278902326557289122L;
    public static final String INSTANCE_NAME = "instanceName";
    public static final String PRODUCT_NAME = "productName";
    public static final String TECHNOLOGY = "technology";
    public static final String PORTS = "ports";
    public static final String SERVICES = "services";
    public static final String PID = "pid";
    public static final String LISTENER_PIDS = "listenerPids";
    /**
     * Name of the root element built by toElement.
     */
    private static final String INSTANCE = "instance";
    private Server m_server;
    /**
     * Stays null until the first addInstanceSocket call; only private accessors read or replace
     * it.
     */
    private Set<InstanceSocket> m_instanceSockets;
    public static final String I3_MONITORED_SERVERS_IPS = "i3MonitoredServersIPS";
    public static final String NUMBERED_VERSION = "numberedVersion";
    public static final String DETECTED_VERSION = "adDetectedVersion";

    /**
     * Leaves the server null, so getServerName then returns null.
     */
    public Instance() {
    }

    public Instance(String hostName) {
        this(hostName, DiscoveryStatus.FULL);
    }

    public Instance(String hostName, DiscoveryStatus discoveryStatus) {
        super(discoveryStatus);
        m_server = new Server(hostName, discoveryStatus);
    }

    public Type getType() {
        return TopologyEntity.Type.INSTANCE;
    }

    public Map<String, String> getProperties() {
        return getEntityProperties();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Instance on host ").append(this.getServerName()).append(". Properties:").append(this.getEntityProperties());
        return sb.toString();
    }

    public Element toElement() {
        Element instanceElement = new Element(INSTANCE);
        Map<String, String> unsortedProperties = getProperties();
        // A sorted copy, so child elements come out in key order, e.g. instanceName before
        // productName, and the entity's own map is not touched.
        Map<String, String> properties = new TreeMap<String, String>(unsortedProperties);
        Iterator<Map.Entry<String, String>> propertiesIter = properties.entrySet().iterator();
        while (propertiesIter.hasNext()) {
            Map.Entry<String, String> propertyEntry = propertiesIter.next();
            String propertyName = propertyEntry.getKey();

            String propertyValue = propertyEntry.getValue();

            // The technology value becomes an attribute of the instance element instead of a child
            // element.
            if (propertyName.equals(TECHNOLOGY)) {
                Attribute technologyAttribute = new Attribute(TECHNOLOGY, propertyValue);
                instanceElement.setAttribute(technologyAttribute);
                continue;
            }

            // Catch all excluded properties:
            if (propertyName.equals(PID) || propertyName.equals(LISTENER_PIDS)) {
                continue;
            }

            // Each remaining key becomes an element name, so it must be a legal XML name or JDOM's
            // Element constructor rejects it.
            Element propertyElement = new Element(propertyName);
            propertyElement.setText(propertyValue);
            instanceElement.addContent(propertyElement);
        }
        return instanceElement;
    }

    /**
     * Orders by server name, then product name with a missing one read as "", then the string
     * forms of the property maps; e.g. on the same server, an instance with no product sorts
     * before one with product "db".
     */
    public int compareTo(Instance o) {
        final int EQUAL = 0;
        if (this == o) {
            return EQUAL;
        }

        Instance other = o;

        // first compare server names:
        int rc = getServerName().compareTo(other.getServerName());

        // compare product name (if no difference yet)
        if (rc == EQUAL) {
            String productName1 = this.getProperty(PRODUCT_NAME);
            productName1 = (productName1 == null ? "" : productName1);

            String productName2 = other.getProperty(PRODUCT_NAME);
            productName2 = (productName2 == null ? "" : productName2);

            rc = productName1.compareTo(productName2);
        }

        // compare props (if no difference yet)
        if (rc == EQUAL) {
            String thisProperties = this.getEntityProperties().toString();
            String otherProperties = other.getEntityProperties().toString();

            rc = thisProperties.compareTo(otherProperties);
        }

        return rc;

    }

    public String getServerName() {
        if (m_server != null) {
            return (m_server.getMainServerName());
        }
        return null;

    }

    /**
     * Built from server name and pid, e.g. "hostA_1234", or "hostA_null" with no pid; equals
     * demands the same server name and either equal pids or none on both sides, so equal instances
     * always get the same key.
     */
    public int hashCode() {
        String pid = this.getProperty(PID);
        String instanceKey = new StringBuffer().append(this.getServerName()).append("_").append(pid).toString();

        return instanceKey.hashCode();
    }

    public Server getServer() {
        return m_server;
    }

    /**
     * Two instances are equal when they share a server name and a product name (two nulls count as
     * a match). Then the pids must match, or, when neither instance has a pid, the instance names.
     */
    public boolean equals(Object obj) {
        boolean rc = false;

        rc = (this == obj);

        if (rc == false && obj instanceof Instance) {
            Instance otherInstance = (Instance) obj;

            // check server name:

            rc = (this.getServerName().equals(otherInstance.getServerName()));

            if (rc) {
                // product name:
                String productName = this.getProperty(PRODUCT_NAME);
                String otherProductName = otherInstance.getProperty(PRODUCT_NAME);

                rc = ((productName == null) && (otherProductName == null) || ((productName != null) && productName.equals(otherProductName)));
            }

            if (rc) {
                // pid:
                String pid = this.getProperty(PID);
                String otherPID = otherInstance.getProperty(PID);
                if (pid != null || otherPID != null) {
                    // A pid on only one side fails the match, e.g. "12" against none.
                    rc = pid != null && pid.equals(otherPID);
                } else // no pid: compare instance names
                {
                    // Relies on the name that setProperty copies from INSTANCE_NAME.
                    rc = this.getName().equals(otherInstance.getName());
                }
            }
        }

        return rc;
    }

    public void setServer(Server server) {
        this.m_server = server;
    }

    /**
     * The name is checked with equals, so it must not be null.
     */
    public void setProperty(String name, String value) {
        if (name.equals(INSTANCE_NAME)) {
            // the instance name property also becomes the entity name
            this.setName(value);
        }

        super.setProperty(name, value);
    }

    private Set<InstanceSocket> getInstanceSockets() {
        return m_instanceSockets;
    }

    private void setInstanceSockets(Set<InstanceSocket> instanceSockets) {
        this.m_instanceSockets = instanceSockets;
    }

    /**
     * Wraps the socket with a back-reference to this instance; an InstanceSocket equal to one
     * already held is not added again. The set places entries by a hash that includes this
     * instance's server name and pid, so set those before adding sockets.
     */
    public void addInstanceSocket(ADSocket currSocket) {
        if (m_instanceSockets == null) {
            m_instanceSockets = new HashSet<InstanceSocket>();
        }

        m_instanceSockets.add(new InstanceSocket(this, currSocket));
    }

    /**
     * Bridge for the raw Comparable interface; a non-Instance argument throws ClassCastException.
     */
    public int compareTo(Object o) {
        return compareTo((Instance) o);
    }

}
