/*
 * Creates the requested number of environments, each named "Env_" plus a suffix that
 * Utils.getMaxGenerated derives from existing PS_INEN_ENVIRONMENT names with that prefix, and adds
 * each one through the first proxy.
 */
package com.sydalia.infra.generator;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.entities.EntityApplication;

public class Environment
{
    private static final String m_environmentPrefix = "Env_";

    public static void doWork(final int m_environmentsAmount) throws Exception
    {
        // A zero or negative amount skips the loop, so no environment is added.
        for (int currentEnvironmentNumber = 0; currentEnvironmentNumber < m_environmentsAmount; currentEnvironmentNumber++)
        {
            System.out.println("handling environment " + (currentEnvironmentNumber + 1) + " of " + m_environmentsAmount
                    + "...");

            String environmentName = m_environmentPrefix
                    + Utils.getMaxGenerated("PS_INEN_ENVIRONMENT", "INEN_NAME", m_environmentPrefix);

            EntityApplication env = new EntityApplication(environmentName);
            env.add(DbProxy.loadFirst(), null, false, false);
        }
    }
}
