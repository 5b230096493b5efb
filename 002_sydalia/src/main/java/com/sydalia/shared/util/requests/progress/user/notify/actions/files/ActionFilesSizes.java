/*
 * Collection of file entries whose XML element is named files-sizes. ActionsFiles builds its
 * entries as ActionFileSize objects by reflection, and getFromResponse picks the matching
 * collection out of a UserResponse.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.UserResponse;

import org.jdom.Element;

public class ActionFilesSizes extends ActionsFiles
{
	public ActionFilesSizes()
	{
		super();
	}

	public ActionFilesSizes( Element request ) throws PssInternalException
	{
		super( request );
	}

	@Override
	public String getActionName()
	{
		return "files-sizes";
	}

	@Override
	protected Class<? extends ActionFile> getFileClass()
	{
		return ActionFileSize.class;
	}

	@Override
	public ActionsFiles getFromResponse( UserResponse response )
	{
		return response.getFilesSize();
	}
}
