/*
 * Supplies this plug-in's service implementations by extending the core ServicePlugIn. The
 * password service is built new on every call. The encryption and JVM-copy services are created on
 * first request and then reused. Both cached instances are set inside blocks locked on this
 * object, so concurrent first calls still share one instance per plug-in object.
 */
package com.sydalia.javaperf.services.plugin;

import com.sydalia.javaperf.services.encryption.EncryptionService;
import com.sydalia.javaperf.services.jvmcopy.JvmCopyService;
import com.sydalia.javaperf.services.password.PasswordService;
import com.sydalia.javaperf.services.plugin.encryption.EncryptionServiceImpl;
import com.sydalia.javaperf.services.plugin.jvmcopy.JvmCopyServiceImpl;
import com.sydalia.javaperf.services.plugin.password.PasswordServiceImpl;

public class ServicePlugIn extends com.sydalia.javaperf.services.ServicePlugIn
{
	/**
	 * Null until getEncryptionService first runs; from then on it holds the instance that every
	 * later call returns.
	 */
	private EncryptionService encryptionService = null;
	private JvmCopyService jvmCopyService = null;

	/**
	 * @see com.sydalia.javaperf.services.ServicePlugIn#getPasswordService()
	 */
	public PasswordService getPasswordService()
	{
		// Unlike the other two getters, nothing is cached here, so each caller gets its own
		// PasswordServiceImpl.
		return new PasswordServiceImpl();
	}
	
	/**
	 * @see com.sydalia.javaperf.services.ServicePlugIn#getEncryptionService()
	 */
	public EncryptionService getEncryptionService() throws Exception
	{
		synchronized (this)
		{
			if (encryptionService == null)
			{
				encryptionService = new EncryptionServiceImpl();		
			}
		}
		return encryptionService;
	}

	/**
	 * @see com.sydalia.javaperf.services.ServicePlugIn#getJvmCopyService()
	 */
	public JvmCopyService getJvmCopyService()
	{
		synchronized (this)
		{
			if (jvmCopyService == null)
			{
				jvmCopyService = new JvmCopyServiceImpl();		
			}
		}
		return jvmCopyService;
	}
	
}
