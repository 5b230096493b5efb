/*
 * Models a discovered server whose names and most details live in the inherited property store,
 * alongside sets of IPs, sockets and instances and four plain OS fields. Constructing one sets the
 * entity name, adds it to the SERVER_NAMES property and records it as MAIN_SERVER_NAME;
 * setServerProperty routes incoming values, turning server names into extra list entries and an IP
 * list into ServerIP objects. getServerNames reads that list back by splitting on a space.
 * Equality rests on the name lists, and every server shares one hash code.
 */
package com.sydalia.autodiscovery.topology;

import com.sydalia.autodiscovery.shared.util.ArrayUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.shared.util.XMLWriteSerializable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Element;

public class Server extends AbstractTopologyEntity implements XMLWriteSerializable {

    private static final long serialVersionUID = -4187127212860996936L;
    /**
     * Incoming key that setServerProperty adds to the name list instead of storing as is.
     */
    private static final String SERVER_NAME_PROPERTY = "serverName";
    private static final String SERVER = "server";
    private static final String MAIN_SERVER_NAME = "mainServerName";
    public static final String SERVER_NAMES = "serverNames";
    public static final String OS_TYPE = "osType";
    public static final String OS_VERSION = "osVersion";
    public static final String OS_FLAVOUR = "osFlavour";
    /**
     * A single space; setServerProperty splits IP lists on the same literal.
     */
    private static final String LIST_DELIMITER = " ";
    public static final String IPS = "ips";
    /**
     * These sets start empty and are handed out directly by their getters, not copied.
     */
    private Set<ServerIP> m_serverIPs = new HashSet<ServerIP>();
    private Set<ADSocket> m_serverSockets = new HashSet<ADSocket>();
    private Set<Instance> m_instances = new HashSet<Instance>();
    /**
     * Plain fields, not properties, so equals and toElement ignore them.
     */
    private String i3osVendor, i3osVersion, i3osBits, i3osProcessor;

    protected Server() {
    }

    public Server(String serverName) {
        // A server made from a name alone is PARTIAL.
        this(serverName, DiscoveryStatus.PARTIAL);
    }

    public Server(String serverName, DiscoveryStatus discoveryStatus) {
        super(discoveryStatus);
        this.setType(Type.SERVER);
        setName(serverName);
        addServerName(serverName);
        setMainServerName(serverName);
    }

    private void setMainServerName(String serverName) {
        setProperty(Server.MAIN_SERVER_NAME, serverName);

    }

    /**
     * Adds a server name to the list of server names.
     */
    private void addServerName(String serverName) {

        addProperty(SERVER_NAMES, serverName);
    }

    public String getMainServerName() {
        // Reads the entity name set in the constructor, not the MAIN_SERVER_NAME property.
        return getName();
    }

    /**
     * @return An XML element describing this server.
     */
    public Element toElement() {
        // Only the main name is written, as an attribute; properties, IPs and instances are left
        // out.
        Element serverElement = new Element(SERVER);
        Attribute attribute = new Attribute(MAIN_SERVER_NAME, getMainServerName());
        serverElement.setAttribute(attribute);

        return serverElement;
    }

    public String[] getServerNames() {

        String serverNamesStr = getProperty(SERVER_NAMES);
        // An empty array, never null, when the server has no names.
        String[] serverNames = new String[] {};

        if (serverNamesStr != null) {
            serverNames = StringUtils.stringToArray(serverNamesStr, LIST_DELIMITER);
        }

        return serverNames;

    }

    public String[] getIps() {

        // Copies each ServerIP's address out in the set's iteration order, which a HashSet leaves
        // unspecified.
        Set<ServerIP> ips = getServerIPs();
        String[] ipsArray = new String[] {};

        if (ips != null) {
            List<String> ipsList = new ArrayList<String>();

            for (ServerIP si : ips) {
                ipsList.add(si.getIp());
            }

            ipsArray = new String[ipsList.size()];
            ipsArray = ipsList.toArray(ipsArray);
        }

        return ipsArray;

    }

    public void setServerProperty(String serverPropertyName, String serverPropertyValue) {

        // A serverName value only extends the name list; the main name stays as built.
        if (serverPropertyName.equals(Server.SERVER_NAME_PROPERTY)) {
            addServerName(serverPropertyValue);

        } else if (serverPropertyName.equals(Server.IPS) && serverPropertyValue != null && serverPropertyValue.length() > 0) {
            String[] ips = serverPropertyValue.split(" ");

            for (int i = 0; i < ips.length; i++) {
                addServerIP(ips[i]);
            }

            // the raw list is kept as a property as well
            setProperty(serverPropertyName, serverPropertyValue);
        } else {
            // Any other key, and an IPs value that is null or empty, is stored unchanged.
            setProperty(serverPropertyName, serverPropertyValue);
        }
    }

    public Type getType() {
        return TopologyEntity.Type.SERVER;
    }

    public String toString() {
        return (this.getName().toString());
    }

    public boolean equals(Object obj) {
        boolean rc = false;

        if (this == obj) {
            return true;
        }

        // Exact class match, so subclasses never equal a Server.
        if (obj == null || (obj.getClass() != this.getClass())) {
            rc = false;

        } else {
            Server newServer = (Server) obj;

            if (!rc) {

                String[] serverNames = this.getServerNames();
                String[] newServerNames = newServer.getServerNames();

                if ((serverNames == null) || (newServerNames == null)) {
                    rc = true;

                    Set<Property> properties = this.getAdProperties();
                    String newPropertyValue = null;
                    String currPropertyValue = null;
                    String propertyName = null;

                    for (Property property : properties) {
                        propertyName = property.getName();
                        currPropertyValue = property.getValue();

                        newPropertyValue = newServer.getProperty(propertyName);

                        if (!propertyName.equals(IPS)) {
                            if (currPropertyValue == null) {
                                rc = (newPropertyValue == null);
                            } else {
                                rc = currPropertyValue.equals(newPropertyValue);
                            }
                        }
                    }
                } else {
                    // Only the name lists decide here; IPs, sockets, instances and the OS fields
                    // play no part.
                    rc = ArrayUtils.doArraysIntersect(serverNames, newServerNames);
                }
            }

        }

        return rc;
    }

    /**
     * Since the hash never separates servers, hash-based collections of servers compare every
     * entry with equals.
     */
    public int hashCode() {

        // Servers sharing any one name are equal, so no single name or status can be hashed;
        // every server returns the same hash code.
        return SERVER.hashCode();

    }

    /**
     * Same as the main name, which is the entity name.
     */
    public String getServerName() {
        return getMainServerName();
    }

    public Set<ServerIP> getServerIPs() {
        return this.m_serverIPs;
    }

    private void setServerIPs(Set<ServerIP> serverIPs) {
        this.m_serverIPs = serverIPs;
    }

    /**
     * Each ServerIP keeps a back-reference to this server.
     */
    private void addServerIP(String ipAddress) {
        ServerIP serverIP = new ServerIP(this, ipAddress);
        this.m_serverIPs.add(serverIP);
    }

    protected Set<ADSocket> getServerSockets() {
        return this.m_serverSockets;
    }

    private void setServerSockets(Set<ADSocket> serverSockets) {
        this.m_serverSockets = serverSockets;
    }

    protected Set<Instance> getInstances() {
        return this.m_instances;
    }

    private void setInstances(Set<Instance> instances) {
        this.m_instances = instances;
    }

    /**
     * These OS fields are only read and written by their accessors.
     */
    public String getI3osBits() {
        return i3osBits;
    }

    public void setI3osBits(String bits) {
        i3osBits = bits;
    }

    public String getI3osProcessor() {
        return i3osProcessor;
    }

    public void setI3osProcessor(String processor) {
        i3osProcessor = processor;
    }

    public String getI3osVendor() {
        return i3osVendor;
    }

    public void setI3osVendor(String vendor) {
        i3osVendor = vendor;
    }

    public String getI3osVersion() {
        return i3osVersion;
    }

    public void setI3osVersion(String version) {
        i3osVersion = version;
    }

}
