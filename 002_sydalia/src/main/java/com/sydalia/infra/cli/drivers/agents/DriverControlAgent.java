/*
 * Controls an agent on a chosen server rather than on the local machine, reusing the argument
 * fields and reporting helpers of DriverControlAgentLocal. loadArguments adds server resolution to
 * the inherited product, installation, instance and type parsing. sanityTests checks that the
 * installation is an agent and that the instance rules hold, storing the instance id on success.
 * controlAgent then builds an Agent and dispatches start, stop, ivp or status.
 */
package com.sydalia.infra.cli.drivers.agents;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class DriverControlAgent extends DriverControlAgentLocal {
	
	private DbServer m_server;
	/**
	 * Stays 0 unless sanityTests finds the named instance; it is passed to Agent only when an
	 * instance name was given.
	 */
	private int m_instanceId = 0;

	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("proxy-alias");
		super.addValidArguments();
	}

	protected boolean isPreviousVersionAllowed() throws PssInternalException { return true; }

	/**
	 * Order matters: sanityTests needs m_server from loadArguments, and controlAgent needs the
	 * m_instanceId that sanityTests sets.
	 */
	public void doWork() throws PssInternalException {
		loadArguments();
		sanityTests();
		controlAgent();
	}
	
	protected void loadArguments() throws PssInternalException {
		super.loadArguments();
		m_server = getArguments().getServerByArgumentUsingProxyIfRequired(true, false);
	}

	private void controlAgent() throws PssInternalException {
		Agent agent;
		if (m_instance == null)
			agent = new Agent(m_server, m_product, m_installation);
		else
			agent = new Agent(m_server, m_product, m_installation, m_instanceId);
		// After validateType(true) only start, stop, status or ivp remain, so the final else
		// handles status.
		if (m_type.equalsIgnoreCase(START))
			agent.start();
		else if (m_type.equalsIgnoreCase(STOP))
			agent.stop();
		else if (m_type.equalsIgnoreCase(IVP)) {
			// 11546 is passed as the message id that reportIvp shows when ivp returns no messages.
			reportIvp(agent.ivp(), 11546);
		} else
			reportStatus(agent.getStatus(null));
	}

	private void sanityTests() throws PssInternalException {
		validateType(true);
		ProductCode productCode = RegisteredProducts.getInstance().produceProduct(m_product);
		InstallationCode installationCode = RegisteredProducts.getInstance().produceInstallation(m_installation); 
		DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(m_server, productCode, installationCode, false, true);
		if (!dbInstallation.getType().getIsAgent()) {
			InfraException e = new InfraException(null, "not agent");
			e.setErrorNumber(11541);
			throw e;
		}
		// An instance name is required exactly when the installation type is per instance, and
		// rejected otherwise.
		boolean perInstance = AgentWithStatus.isPerInstance(dbInstallation.getType());
		if (m_instance == null) {
			if (perInstance) {
				InfraException e = new InfraException(null, "instance must be specified");
				e.setErrorNumber(11542);
				throw e;
			} else
				return;
		} else {
			if (!perInstance) {
				InfraException e = new InfraException(null, "instance must NOT be specified");
				e.setErrorNumber(11543);
				throw e;
			} 
			// Instance names are compared case-sensitively against the installation's instances;
			// the first match supplies the id.
			for (DbInstanceInstallation dbInstanceInstallation : dbInstallation.getInstallationInstances(false))
				if (dbInstanceInstallation.getInstance().getName().equals(m_instance)) {
					m_instanceId = dbInstanceInstallation.getInstance().getId();
					return;
				}
			InfraException e = new InfraException(null, "agent not defined per this instance");
			e.setErrorNumber(11544);
			e.setParameter("instance", m_instance);
			throw e;
		}
	}

}
