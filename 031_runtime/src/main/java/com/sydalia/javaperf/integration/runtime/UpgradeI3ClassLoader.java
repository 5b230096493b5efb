package com.sydalia.javaperf.integration.runtime;

/**
 * The class loader that the upgrade tools load the product's ext implementations through
 * (com.sydalia.javaperf.version.ext and the like). It holds no URLs of its own and hands on to the
 * J2EE integration loader, which sees the J2EE home's lib/ext.
 */
public class UpgradeI3ClassLoader extends IntegrationClassLoader
{
	public static UpgradeI3ClassLoader getInstance()
	{
		return instance;
	}

	private UpgradeI3ClassLoader()
	{
		super(J2EEClassLoader.getInstance());
	}

	/**
	 * Created at class initialisation, which first fetches J2EEClassLoader.getInstance() as the
	 * parent; getInstance returns this one object.
	 */
	private static final UpgradeI3ClassLoader instance = new UpgradeI3ClassLoader();
}
