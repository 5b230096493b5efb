/*
 * Holds the name, command and PID of one service. Equality and hashing use only the name and the
 * command, so records that differ only in PID are treated as the same service.
 */
package com.sydalia.autodiscovery.detectors;

public class Service {

	private String m_serviceName;
	private String m_serviceCommand;
	/**
	 * Kept as a String and left out of equals and hashCode.
	 */
	private String m_servicePid;

	public Service(String serviceName, String serviceCommand, String servicePid) {
		m_serviceName = serviceName;
		m_serviceCommand = serviceCommand;
		m_servicePid = servicePid;
	}

	public String getServiceCommand() {
		return m_serviceCommand;
	}

	public void setServiceCommand(String serviceCommand) {
		m_serviceCommand = serviceCommand;
	}

	/**
	 * Changing the PID leaves hashCode unchanged, whereas setServiceName and setServiceCommand
	 * change it, so those two should not be called on a Service held in a hash-based set.
	 */
	public void setservicePid(String servicePid) {
		m_servicePid = servicePid;
	}
	
	public String getServicePid() {
		return m_servicePid;
	}

	public String getServiceName() {
		return m_serviceName;
	}

	public void setServiceName(String serviceName) {
		m_serviceName = serviceName;
	}

	public boolean equals(Object obj) {
		boolean rc = false;
		if (obj instanceof Service) {
			Service newService = (Service) obj;

			// This object's name and command must be non-null, since equals is called on them
			// directly.
			if (m_serviceName.equals(newService.getServiceName())
					&& m_serviceCommand.equals(newService.getServiceCommand())) {
				rc = true;
			}
		}
		return rc;
	}

	public int hashCode() {
		// Only the name and the command are hashed, matching equals.
		return new StringBuffer().append(m_serviceName).append(" - ").append(
				m_serviceCommand).toString().hashCode();
	}

	/**
	 * Unlike hashCode, the text includes the PID, for example "sshd - /usr/sbin/sshd - 42".
	 */
	public String toString() {
		return new StringBuffer().append(m_serviceName).append(" - ").append(
				m_serviceCommand).append(" - ").append(m_servicePid).toString();
	}
}
