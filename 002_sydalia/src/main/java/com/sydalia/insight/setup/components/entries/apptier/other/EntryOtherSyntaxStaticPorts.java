/*
 * Validates the port ranges in "other-static-ports" when "other-monitor-ports" is static, ignoring
 * case. Each row of the complex parameter supplies "from" and "to" strings. Each end is checked
 * with IpUtil, and then the range must not run backwards. isMandatory and execute test the same
 * condition, so with dynamic ports nothing is validated.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.OtherMonitorPortsEnum;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.IpUtil;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOtherSyntaxStaticPorts extends CollectionEntryNoResponse
{
	public EntryOtherSyntaxStaticPorts(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("other-static-ports");
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		ComplexParameter staticPorts = null;
		String monitorPorts = "";

		// The mode is read again inside execute, so the loop runs only for static ports even if
		// the entry is invoked anyway.
		monitorPorts = getParameters().getParameterValue("other-monitor-ports", true);
		if (monitorPorts.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_STATIC.toString()))
		{
			staticPorts = (ComplexParameter)getParameters().getParameter("other-static-ports", true);
			
			// Rows are checked in order, and the first bad range throws, which leaves the later
			// rows unchecked.
			for (ComplexSubParameter subParameter : staticPorts.getSubParameters())
			{
				String from = subParameter.getAttribute("from").getValue();
				String to = subParameter.getAttribute("to").getValue();
				
				validatePorts(from, to);
			}
		}
	}
	
	/**
	 * Checks one range. For example, from "7000" to "7000" passes, but from "8000" to "7000"
	 * throws CommunicationException.
	 */
	private void validatePorts(String from, String to) throws PssInternalException
	{
		IpUtil.validatePort(from);
		IpUtil.validatePort(to);

		// The comparison uses parsed integers, not strings. So "900" to "1000" passes, although a
		// string comparison would put "900" after "1000".
		if (Integer.parseInt(from) > Integer.parseInt(to))
		{
			throw new CommunicationException("Invalid port range. from port should not be greater than to port.");
		}
	}
	
	/**
	 * 	This entry is relevant and mandatory when the OtherMonitorPorts is evaluated to MONITOR_PORTS_STATIC.
	 */
	@Override
	public boolean isMandatory() throws PssInternalException
	{
		String monitorPorts = getParameters().getParameterValue("other-monitor-ports", true);
		
		if (monitorPorts.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_STATIC.toString()))
		{
			return true;
		}
		return false;
	}
}
