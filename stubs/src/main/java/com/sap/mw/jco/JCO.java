/*
 * Stand-in for SAP's Java connector (JCo), which no registry serves; the SAP system it talks to is
 * not rebuilt here. A client only holds the connection settings it was made with. Only the members
 * the program calls.
 */
package com.sap.mw.jco;

import java.util.Properties;

public class JCO {

    /** A connection to an SAP system, described by its settings (keys such as "ashost", "sysnr"). */
    public static class Client {

        private final Properties properties;

        public Client(Properties properties) {
            this.properties = properties;
        }

        public Attributes getAttributes() {
            return new Attributes(properties);
        }

        public Properties getProperties() {
            return properties;
        }

        public String getASHost() {
            return properties.getProperty("ashost");
        }

        public String getGWHost() {
            return properties.getProperty("gwhost");
        }

        public String getGWServ() {
            return properties.getProperty("gwserv");
        }

        public String getMSHost() {
            return properties.getProperty("mshost");
        }

        public String getClient() {
            return properties.getProperty("client");
        }

        public String getSystemID() {
            return properties.getProperty("sysid");
        }

        public String getSystemNumber() {
            return properties.getProperty("sysnr");
        }

        public String getUser() {
            return properties.getProperty("user");
        }

        public String getURL() {
            return properties.getProperty("url");
        }
    }

    /** What a client's connection reports about the system it reached. */
    public static class Attributes {

        private final Properties properties;

        Attributes(Properties properties) {
            this.properties = properties;
        }

        public String getDestination() {
            return properties.getProperty("dest");
        }

        public String getSystemID() {
            return properties.getProperty("sysid");
        }

        public String toString() {
            return "dest=" + getDestination() + ", sysid=" + getSystemID();
        }
    }
}
