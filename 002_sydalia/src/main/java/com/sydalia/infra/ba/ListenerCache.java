/*
 * Keeps one shared cache of listener settings and of two string lists, loaded from XML files under
 * ./infra/backup when getInstance() first builds the instance. Setters write straight back to
 * those files. getParameter answers from the cache only when the original failure counts as a
 * connection error, and otherwise throws it wrapped. refresh() drops the instance, so the next
 * getInstance() reloads everything from disk. Every public instance method is synchronized on the
 * instance.
 */
package com.sydalia.infra.ba;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.LinkedList;

import org.jdom.Element;

public class ListenerCache {
    private static final String CACHE_PATH = "./infra/backup/listener_cache.xml";
    private static final String TARGET_SSL_SERVERS_CACHE_PATH = "./infra/backup/target_ssl_servers_cache.xml";
    private static final String BLOCKED_SERVER_IPS_CACHE_PATH = "./infra/backup/blocked_servers_ips.xml";

    /**
     * Set by getInstance and cleared by refresh; it is volatile so other threads see a cleared or
     * new value.
     */
    private static volatile ListenerCache m_instance;

    /**
     * Starts empty, so a cache file that is missing or cannot be read leaves an empty parameter
     * set, not null.
     */
    private Parameters m_parameters = new Parameters();
    private LinkedList<String> m_sslServersIds = new LinkedList<String>();
    private LinkedList<String> m_blockedIps = new LinkedList<String>();

    private ListenerCache() throws PssInternalException {
        Element xml = loadXmlCache(CACHE_PATH);
        if (xml != null) {
            m_parameters = ParametersXml.produce(xml);
        }

        initFromFile(TARGET_SSL_SERVERS_CACHE_PATH, m_sslServersIds);
        initFromFile(BLOCKED_SERVER_IPS_CACHE_PATH, m_blockedIps);
    }

    /**
     * Returns null when the file does not exist or its content does not parse. When it does not
     * parse, it logs a warning with the path and raw data and deletes the file, so the next load
     * starts without it.
     */
    private Element loadXmlCache(String path) throws PssInternalException {
        File file = new File(path);

        if (!file.exists()) {
            return null;
        }

        String data = new EnhancedFile(file).getAllData();

        try {
            Element result = XmlBuilder.loadString(data).getRoot();
            return result;
        } catch (Exception e) {
            new CommunicationLogger("IN").getLogger()
                    .warning("1000045", "cannot load cache", new Object[]{path, data}, e);
            file.delete(); //this is not a fatal error
            return null;
        }

    }

    /**
     * Appends the text of each child of the root to the list, in document order, and adds nothing
     * when loadXmlCache returns null. For example, a file written by setSslServers with ids 3 and
     * 7 yields the strings "3" and "7".
     */
    private void initFromFile(String fileName, LinkedList<String> list) throws PssInternalException {
        Element root = loadXmlCache(fileName);
        if (root == null) {
            return;
        }

        for (Element child : XmlUtility.getChildren(root)) {
            list.add(child.getText());
        }
    }

    public static synchronized ListenerCache getInstance() throws PssInternalException {
        if (m_instance == null) {
            m_instance = new ListenerCache();
        }
        return m_instance;
    }

    public static void refresh() {
        m_instance = null;
    }

    /**
     * Writes the ids only to the SSL servers file. getSslServers returns the list read from that
     * file when an instance is built, so new ids show there after refresh() and the next
     * getInstance().
     */
    public synchronized void setSslServers(LinkedList<Integer> sslTargetServers) throws PssInternalException {
        Element root = new Element("ssl-target-servers");

        for (Integer sslServerId : sslTargetServers) {
            Element sslServer = new Element("ssl-server");
            sslServer.setText(String.valueOf(sslServerId));
            root.addContent(sslServer);
        }

        new XmlPrinter(root).print(TARGET_SSL_SERVERS_CACHE_PATH);
    }

    public synchronized LinkedList<String> getSslServers() throws PssInternalException {
        return m_sslServersIds;
    }

    /**
     * Uses the cache only for connection-type failures; any other error is wrapped and thrown at
     * once. A name with no cached value is also thrown, wrapped around the original error.
     */
    public synchronized String getParameter(String name, Throwable originalError) throws PssInternalException {
        if (!isConnectError(originalError)) {
            throw new InfraException(originalError, "failed getting listener settings");
        }

        String value = m_parameters.getParameterValue(name, false);

        if (value != null) {
            return value;
        }

        throw new InfraException(originalError, "cannot get listener setting, and not cache found. check if i3fp is up, and can be reached");
    }

    /**
     * Either the relay_indication file or CommunicationConnectException's check qualifies. The
     * file is checked first, so while it exists every failure is treated as a connection error.
     */
    private boolean isConnectError(Throwable originalError) {
        if (new File("./infra/listener/etc/relay_indication").exists()) {
            return true;
        }

        if (CommunicationConnectException.isConnectError(originalError)) {
            return true;
        }

        return false;
    }

    public synchronized int getParameterAsInteger(String name, Throwable originalError) throws PssInternalException {
        String result = getParameter(name, originalError);
        // Integer.parseInt throws NumberFormatException if the cached text is not a decimal
        // integer, e.g. "12a".
        return Integer.parseInt(result);
    }

    public synchronized boolean getParameterAsBoolean(String name, Throwable originalError) throws PssInternalException {
        String result = getParameter(name, originalError);
        // Boolean.parseBoolean gives true only for "true" in any letter case; "yes" or "1" give
        // false.
        return Boolean.parseBoolean(result);
    }

    public synchronized void setParameter(String name, String value) throws PssInternalException {
        m_parameters.setParameter(name, value);
        // Each setter saves the whole parameter set to disk at once through save().
        save();
    }

    public synchronized void setParameter(String name, int value) throws PssInternalException {
        m_parameters.setParameter(name, value);
        save();
    }

    public synchronized void setParameter(String name, boolean value) throws PssInternalException {
        m_parameters.setParameter(name, value);
        save();
    }

    /**
     * Rewrites the whole listener cache file from the parameters held in memory.
     */
    public synchronized void save() throws PssInternalException {
        Element xml = ParametersXml.toXml(m_parameters);
        new XmlPrinter(xml).print(CACHE_PATH);
    }

}
