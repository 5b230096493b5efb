/*
 * Stand-in for the WebLogic application server's management API (no registry serves it, and the
 * server is not rebuilt here). Only the members the program calls.
 */
package weblogic.management;

import java.util.Set;

/** The server's home of MBeans, found in JNDI under LOCAL_JNDI_NAME. */
public interface MBeanHome {

    String LOCAL_JNDI_NAME = "weblogic.management.home.localhome";

    String getDomainName();

    Set getAllMBeans();

    Set getMBeansByType(String type);

    Set getMBeansByType(String type, String domain);
}
