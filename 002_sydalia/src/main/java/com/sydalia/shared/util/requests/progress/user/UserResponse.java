package com.sydalia.shared.util.requests.progress.user;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.core.server.GetOs;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestFreeSpace;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestGetOs;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFilesSizes;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFilesTransfers;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.ButtonType;

import org.jdom.Element;

/**
 * The user's answer to a notify request, as the GUI sends it in a __user_action request: the
 * button pressed and, for the requests that ask for them, parameters, free space, os details or
 * files.
 */
public class UserResponse
{
	private ButtonType m_button;
	private Parameters m_parameters;
	private FreeSpace m_freeSpace;
	private GetOs m_os;
	private ActionFilesSizes m_filesSize;
	private ActionFilesTransfers m_filesTransfer;

	/**
	 * @param request the __user_action request
	 * @param session the session of the process that waits for the answer
	 * @param response the answer of the __user_action request itself
	 */
	public UserResponse(Element request, Session session, Element response) throws PssInternalException
	{
		m_button = ButtonType.getFromXml(request);
		m_parameters = ParametersXml.produce(request, false);
		String freeSpace = request.getChildTextTrim(NotifyRequestFreeSpace.FREE_SPACE);
		// Present only when the request holds a free-space answer. The trimmed text must be a
		// whole number, for example "2048" gives 2048 MB. Empty or non-numeric text makes
		// parseLong throw NumberFormatException.
		if (freeSpace != null)
		{
			m_freeSpace = new FreeSpace(Long.parseLong(freeSpace));
		}
		Element os = request.getChild(NotifyRequestGetOs.GET_OS);
		// Os details are read only when the request has the GET_OS child.
		if (os != null)
		{
			m_os = new GetOs(os);
		}
		// Unlike free space and os, these two are always made from whatever the request holds, so
		// their getters never return null.
		m_filesSize = new ActionFilesSizes(request);
		m_filesTransfer = new ActionFilesTransfers(request);
	}

	/**
	 * @return the button pressed, or null when the answer has none
	 */
	public ButtonType getButton()
	{
		return m_button;
	}

	public Parameters getParameters()
	{
		return m_parameters;
	}

	/**
	 * @return the free space the user reported, or null when the answer has none
	 */
	public FreeSpace getFreeSpace()
	{
		return m_freeSpace;
	}

	/**
	 * @return the os details the user reported, or null when the answer has none
	 */
	public GetOs getOs()
	{
		return m_os;
	}

	public ActionFilesSizes getFilesSize()
	{
		return m_filesSize;
	}

	public ActionFilesTransfers getFilesTransfer()
	{
		return m_filesTransfer;
	}

	/**
	 * Free disk space, in megabytes.
	 */
	public static class FreeSpace
	{
		/**
		 * Kept as reported, with no check on range or sign.
		 */
		private long m_spaceMb;

		public FreeSpace(long spaceMb)
		{
			m_spaceMb = spaceMb;
		}

		public long getSpaceMb()
		{
			return m_spaceMb;
		}
	}
}
