/*
 * Stand-in for the WebSphere application server's admin client factory (no registry serves it):
 * it makes an in-memory AdminClient for the connector properties given (type, host, port, ...).
 * Only the members the program calls.
 */
package com.ibm.websphere.management;

import java.util.Properties;

public class AdminClientFactory {

    public static AdminClient createAdminClient(Properties properties) throws Exception {
        if (properties.get("host") == null || properties.get("port") == null) {
            throw new Exception("ADMC0016E: host and port of the admin connector are required");
        }
        return new AdminClient(properties);
    }
}
