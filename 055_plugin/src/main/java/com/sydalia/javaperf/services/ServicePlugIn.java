package com.sydalia.javaperf.services;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.services.encryption.EncryptionService;
import com.sydalia.javaperf.services.jvmcopy.JvmCopyService;
import com.sydalia.javaperf.services.password.PasswordService;

/**
 * The services plug-in: hands out the password, encryption and JVM copy services.
 */
public abstract class ServicePlugIn extends AbstractPlugIn
{
	/**
	 * Looked up through the PlugInManager on every call; nothing is cached here.
	 */
	public static ServicePlugIn getInstance()
	{
		// The cast fails if the plug-in registered under this id is not a ServicePlugIn.
		return (ServicePlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.services");
	}

	public abstract PasswordService getPasswordService();

	/**
	 * Unlike the other getters this one may throw, so callers must handle a service that cannot be
	 * had.
	 */
	public abstract EncryptionService getEncryptionService() throws Exception;

	public abstract JvmCopyService getJvmCopyService();
}
