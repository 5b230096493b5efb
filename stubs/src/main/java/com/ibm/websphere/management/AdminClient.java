/*
 * Stand-in for the WebSphere application server's admin client (no registry serves it, and the
 * server is not rebuilt here). It holds the configuration objects of the cell it stands for, in
 * memory and empty at first; ConfigServiceProxy reads and changes them. Only the members the
 * program calls.
 */
package com.ibm.websphere.management;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AdminClient {

    final Properties properties;

    /**
     * The configuration objects, each an Object[] {ObjectName, parent ObjectName, AttributeList}.
     */
    public final List configObjects = new ArrayList();

    AdminClient(Properties properties) {
        this.properties = properties;
    }
}
