/*
 * Stand-in for the WebLogic application server's management API (no registry serves it, and the
 * server is not rebuilt here). Only the members the program calls.
 */
package weblogic.management;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/** An MBean's name, whose "Name" key is the MBean's own name. */
public class WebLogicObjectName extends ObjectName {

    public WebLogicObjectName(String name) throws MalformedObjectNameException {
        super(name);
    }

    public String getName() {
        return getKeyProperty("Name");
    }
}
