package com.sydalia.javaperf.services.password;

import com.sydalia.javaperf.services.ServiceException;

/**
 * Keeps passwords, encrypted, under a key name, or under a key name of one JVM of a host.
 */
public interface PasswordService
{
	public String getPassword(String keyName) throws ServiceException;

	public void setPassword(String keyName, String password) throws ServiceException;

	/**
	 * Keys the password by host and JVM as well as by key name; getPassword reads by key name
	 * only.
	 */
	public void setPassword(String hostname, String jvmId, String keyName, String password) throws ServiceException;
}
