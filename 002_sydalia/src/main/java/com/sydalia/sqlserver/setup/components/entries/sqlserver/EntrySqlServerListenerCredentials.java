/*
 * Fetches listener authentication details from the collector server and returns them as an
 * element, re-encrypting any returned password with the internal scheme. It sends one
 * get-listener-authentication request with an empty data element to in-services. It then walks the
 * response, authentication and password children, stopping at the first missing level. It runs in
 * every mode, is not mandatory and is scoped on use-listener-credentials.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;

/**
 *  An entry that retrieves the listener authentication details
 *  from the collector server
 */
public class EntrySqlServerListenerCredentials extends CollectionEntry
{

    public EntrySqlServerListenerCredentials(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        addScope("use-listener-credentials");
    }

    @Override
    protected boolean runInMode( SetupMode setupMode ) throws PssInternalException
    {

        return true;
    }

    @Override
    protected CollectionEntryPriority getPriority( ) throws PssInternalException
    {
        return CollectionEntryPriority.VALUES_BYPASS;
    }

	@Override
    public Element invoke() throws PssInternalException
	{

        // The cast requires the setup process to be a tier with a collector; any other process
        // type raises ClassCastException.
        DbServer dbserver = ( (SetupProcessTierWithCollector) getSetupProcess( ) ).getCollectorDbServer( );
		Element data = new Element("data");
		
		String requestType = "get-listener-authentication";
		
		Requestor requestor = new Requestor( "in-services", dbserver );
		requestor.addRequest(requestType, data );
		
		Element resp = requestor.sendRequests();
		Element temp = resp;
			
		if (temp != null)
			temp = temp.getChild("response");
		if (temp != null)
			temp = temp.getChild("authentication");
		// re-encrypt the returned password with the internal key
		if (temp != null)
		{
			// When a password element is present, its text is decrypted with the default scheme
			// and encrypted again with the internal one, and the new text replaces the old in
			// place.
			Element encpwdelem = temp.getChild("password");
			if (encpwdelem != null)
			{
				//Decrypt it
				String encpwd = encpwdelem.getText();
				if (encpwd != null)
				{
					String decpwd = new I3Encrypt().decrypt(encpwd);
					String encpwdint = new I3Encrypt().encryptI3Internal(decpwd);
					encpwdelem.setText(encpwdint);
				}
			}
		}
		
		// Detaching removes the authentication element from the response document so it can be
		// returned on its own. If any level was missing, null is returned instead.
		if (temp != null)
			temp.detach( );

		
		return temp;
	}

    @Override
    protected boolean isMandatory( )
    {
        return false;
    }

}
