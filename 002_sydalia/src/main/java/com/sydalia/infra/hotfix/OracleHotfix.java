package com.sydalia.infra.hotfix;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

/**
 * The update class of the Oracle hotfix OR_960_001, which CreateOracleHotfix packs with its
 * packages. On every server it extracts the base package; where an Oracle collector is installed
 * it extracts the collector packages (the common one and the one of the server's platform, for
 * the platforms that have one), and where the Oracle focal is installed the schema definitions.
 * The Oracle agents of the server are stopped before and started after.
 */
public class OracleHotfix implements InterfaceUpdateClass
{
	public static final String ID_PREFIX = "OR_960_";
	public static final String SEQUENCE = "001";

	/**
	 * "OR_960_001".
	 */
	public static final String ID = ID_PREFIX + SEQUENCE;

	/**
	 * Package names end in the sequence, as in psor_ba_ALL_001.zip.
	 */
	public static final String PACKAGE_BA_ALL = "psor_ba_ALL_" + SEQUENCE + ".zip";
	public static final String PACKAGE_DDML_ALL = "psor_ddml_ALL_" + SEQUENCE + ".zip";
	public static final String PACKAGE_COLLECTOR_ALL = "psor_collector_ALL_" + SEQUENCE + ".zip";
	/**
	 * A platform package is named from this prefix, the OS type and the sequence, as in
	 * psor_collector_Linux_001.zip.
	 */
	private static final String PACKAGE_COLLECTOR_PREFIX = "psor_collector_";
	/** the platforms that have a collector package of their own */
	private static final String[] COLLECTOR_PLATFORMS = {"Linux", TYPE_WIN, "SunOS"};

	public void initialize(Element parameters) throws PssInternalException
	{
	}

	public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	}

	public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		String product = RegisteredProductOracle.PRODUCT_CODE.getCode();
		// The product's agents are stopped before any extraction. If an extraction throws, the
		// start at the end is not reached.
		utilities.agentsStopOnCurrentServerAllPerProduct(true, true, product);

		// The base package is extracted on every server, whatever is installed there.
		utilities.packageExtractOnCurrentServer(PACKAGE_BA_ALL, false);

		if (utilities.isInstallationOnCurrentServer(product, RegisteredProductOracle.INSTALLATION_COLLECTOR.getCode()))
		{
			utilities.packageExtractOnCurrentServer(PACKAGE_COLLECTOR_ALL, false);
			String platform = utilities.getServerDetailsCurrent().getOsType();
			// The OS type must match a listed platform exactly, case included; other servers get
			// only the common collector package.
			for (String collectorPlatform : COLLECTOR_PLATFORMS)
			{
				if (collectorPlatform.equals(platform))
				{
					utilities.packageExtractOnCurrentServer(PACKAGE_COLLECTOR_PREFIX + platform + "_" + SEQUENCE + ".zip", false);
				}
			}
		}

		// Checked apart from the collector, so a server with both installations gets both sets of
		// packages.
		if (utilities.isInstallationOnCurrentServer(product, InstallationCode.FOCAL.getCode()))
		{
			utilities.packageExtractOnCurrentServer(PACKAGE_DDML_ALL, false);
		}

		utilities.agentsStartOnCurrentServerAllPerProduct(true, true, product);
	}

	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	}

	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// 100 MB
		return (1024 * 1024 * 100);
	}
}
