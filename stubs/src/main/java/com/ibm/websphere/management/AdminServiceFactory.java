/*
 * Stand-in for the WebSphere application server's PMI API (no registry serves it, and the server is
 * not rebuilt here). Only the members the program calls.
 */
package com.ibm.websphere.management;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

/** Hands out the admin service of this JVM, backed by its platform MBean server. */
public class AdminServiceFactory {

    public static AdminService getAdminService() {
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        return new AdminService() {
            public Set queryNames(ObjectName name, QueryExp query) {
                return server.queryNames(name, query);
            }

            public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws JMException {
                return server.invoke(name, operation, params, signature);
            }
        };
    }
}
