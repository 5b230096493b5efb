/*
 * Collection of file entries whose XML element is named files-transfers. ActionsFiles builds its
 * entries as ActionFileTransfer objects by reflection. getFromResponse picks the transfer
 * collection out of a UserResponse, and toXml adds a server attribute to the root element.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.UserResponse;

import org.jdom.Element;

public class ActionFilesTransfers extends ActionsFiles
{
	public ActionFilesTransfers()
	{
		super();
	}

	public ActionFilesTransfers( Element request ) throws PssInternalException
	{
		super( request );
	}

	@Override
	public String getActionName()
	{

		return "files-transfers";
	}

	@Override
	protected Class<? extends ActionFile> getFileClass()
	{
		return ActionFileTransfer.class;
	}

	@Override
	public ActionsFiles getFromResponse( UserResponse response )
	{

		return response.getFilesTransfer();
	}

	@Override
	public Element toXml() throws PssInternalException
	{
		Element result = super.toXml();
		// A new SiteConfigParms is created on every call to supply the address.
		result.setAttribute( "server", new SiteConfigParms().getI3FPServerAddress() );
		return result;
	}
}
