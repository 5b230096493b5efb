/*
 * Caches one logger per technology and instance name, each created through FactoryThin with the
 * infra configuration name and the file infra.log. reset drops the cache, so later calls create
 * fresh loggers, while loggers already handed out stay usable.
 */
package com.sydalia.infra.thin.core.client.log;

import com.sydalia.shared.util.thin.FactoryThin;
import com.sydalia.shared.util.thin.InterfaceThinLogger;

import java.util.HashMap;

public class ThinClientLoggerInfra
{
    public static final String CONFIGURATION = "infra";

    private static volatile HashMap<String, InterfaceThinLogger> m_loggers = new HashMap<String, InterfaceThinLogger>();

    public static synchronized InterfaceThinLogger getLogger(String technology, String instanceName)
    {
        String key = technology + " " + instanceName;
        InterfaceThinLogger logger = m_loggers.get(key);
        if (logger == null)
        {
            logger = FactoryThin.getLogger(technology, CONFIGURATION, CONFIGURATION + ".log", instanceName);
            m_loggers.put(key, logger);
        }
        return logger;
    }

    public static synchronized void reset()
    {
        m_loggers = new HashMap<String, InterfaceThinLogger>();
    }

}
