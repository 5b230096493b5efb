package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;

import org.jdom.Element;

/**
 * Runs on a proxy that its main detaches: the proxy becomes a main of its own again, the reverse
 * of what the attach's set-main request did.
 */
public class DetachOnProxy
{
    /**
     * Detaches when the request comes from the main that this proxy is attached to; a request
     * without host and port is taken as coming from it.
     */
    public void invoke( Element request ) throws PssInternalException
    {
        String host = request.getChildText( "host" );
        String port = request.getChildText( "port" );
        // Only a request carrying both host and port is checked. The host is compared ignoring
        // case and the port as a number, so a port that is not a number throws
        // NumberFormatException.
        if (host != null && port != null
            && (!host.equalsIgnoreCase( MainInformation.getMainHost() ) || Integer.parseInt( port ) != MainInformation.getMainPort()))
        {
            InfraException e = new InfraException( null, "detach requested by a main this proxy is not attached to" );
            e.setParameter( "main", host );
            throw e;
        }
        detach();
    }

    /**
     * Detaches whatever the main is, for a proxy whose main is gone.
     */
    public void invokeForce() throws PssInternalException
    {
        detach();
    }

    private void detach() throws PssInternalException
    {
        MainRegistryDetails registry = MainRegistryDetails.getInstance();
        // This server's own name and IN product port become the main's, so afterwards it is its
        // own main.
        registry.setSetting( "host", new SiteConfigParms().getLocalName() );
        registry.setSetting( "port", Integer.toString( new PortsData().getProductPort( "IN" ) ) );
        // Saved before the caches are cleared, so the next reads of MainInformation and
        // MainRegistryDetails find the new host and port.
        registry.saveSettingsToRegistry();
        MainInformation.clearCache();
        MainRegistryDetails.clearCache();

        // The local proxy is updated only while the database manager is ready; the caches are
        // updated and the flag is set either way.
        if (PmdbManager.getInstance().isReady())
        {
            PmdbManager.updateLocalProxy( DbProxy.loadFirst().getId() );
        }
        new CacheUpdate().updateStandard();
        CommunicationForI3FP.inMain = true;
        MainLogger.getLogger().fine( "proxy detached from its main" );
    }
}
