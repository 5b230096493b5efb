/*
 * Stand-in for the WebLogic application server's management API (no registry serves it, and the
 * server is not rebuilt here). Only the members the program calls.
 */
package weblogic.management;

import javax.management.DynamicMBean;

/** A server's MBean, which knows its own name. */
public interface WebLogicMBean extends DynamicMBean {

    String getName();

    WebLogicObjectName getObjectName();
}
