package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.session.InfraSessionWrapper;

/**
 * This class represents machine factory
 *
 */
public class MachineFactory
{    
    /**Creates machine according to it's type
     * @param session infrastructure session wrapper to the host
     * @return machine
     * @throws ADException
     */
    public static Machine createMachine(InfraSessionWrapper session)
                                 throws ADException
    {
        // The OS type is matched ignoring case; any value other than unix or windows is rejected
        // with an ADException.
        if (session.getHostOSType().equalsIgnoreCase("unix"))
        {
            return new UnixMachine(session);
        }
        else if (session.getHostOSType().equalsIgnoreCase("windows"))
        {
            return new WindowsMachine(session);
        }
        else
        {
            throw new ADException("Unable to create machine for unknown machine:" 
                                  + session.getHostName() + 
                                  " OS type: " + session.getHostOSType(), 
                                  1);            
        }
    }
}
