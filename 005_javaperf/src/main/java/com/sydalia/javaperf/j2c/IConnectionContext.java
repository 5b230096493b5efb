/*
 * Declares what the collector needs from one connection: closing it, the remote host's address and
 * name, the attached plug-in Connection, the encryption-request flag, and sending a message.
 */
package com.sydalia.javaperf.j2c;

import com.sydalia.javaperf.j2c.plugin.Connection;

public interface IConnectionContext {
	public void closeConnection();

	public String getRemoteHostAddress();
	
	public String getRemoteHostName();
	
	public void setCollectorConnection(Connection collectorConnection);
	
	public Connection getCollectorConnection();

	public boolean isEncryptionRequested();
	
	public void setEncryptionRequested(boolean encryptionRequested);
	
	public void sendMessage(Object message);

}
