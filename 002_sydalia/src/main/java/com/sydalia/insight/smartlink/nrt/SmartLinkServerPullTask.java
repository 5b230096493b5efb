/*
 * Per-server SmartLink pull task that passes the tag "ST" to its base and extends the base request
 * with the time-slice window held by the owning servers task.
 */
package com.sydalia.insight.smartlink.nrt;

import com.sydalia.infra.sts.core.i3fp.DeleteManager;
import com.sydalia.infra.sts.core.i3fp.ServerPullTask;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class SmartLinkServerPullTask extends ServerPullTask
{
	private SmartLinkServersPullTask m_servers;

	public SmartLinkServerPullTask(final String p_name, final SmartLinkServersPullTask p_servers) throws PssInternalException
	{
		super(p_name, "ST", p_servers);
		m_servers = p_servers;
	}

	protected Element getRequestData(DeleteManager p_dm, boolean p_forceCompression) throws PssInternalException
	{
		Element result = super.getRequestData(p_dm, p_forceCompression);

		// Both elements are appended after the base content only when start slice and amount are
		// both set; for example, 42 and 3 add time-slice 42, then slices-amount 3.
		if (m_servers.getPullStartSlice() != null && m_servers.getPullSlicesAmount() != null)
		{
			result.addContent(new Element("time-slice").setText(m_servers.getPullStartSlice().toString()));
			result.addContent(new Element("slices-amount").setText(m_servers.getPullSlicesAmount().toString()));
		}

		return result;
	}


}
