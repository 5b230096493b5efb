package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.shared.util.collection.Code;

/**
 * Specifies some basic OS Type information.
 */
public abstract class OsType extends Code {
	/**
	 * The code is the database name returned by getDbName, and it is also the key used in
	 * FactoryOsType's lookup table.
	 */
	public OsType(String code) {
		super(code);
	}

	/**
	 * Gets the code used by the OS Installation database.
	 * 
	 * @return the unique name used by the ospkgs_type
	 */
	public final String getDbName() {
		return getCode();
	}

	/**
	 * Return the way installers refer to the OS Type, at the package
	 * installation level. For example, for Linux, this method will return
	 * "Linux", while for Windows, this method will return "WIN". Distinct from
	 * Database Name. Used as part of (typically the front) of package file
	 * name.
	 * 
	 * @return the unique package type
	 */
	public abstract String getPackageName();

	/**
	 * The suffix for the package self-extract for this operating system.
	 * 
	 * @return ".exe" for Windows, and "" for all others
	 * @category Framework
	 */
	public abstract String getPackageSelfExtractSuffix();

	/**
	 * <p>
	 * Gets the os flavor.
	 * 
	 * </p>
	 * 
	 * @return the os flavor
	 */
	public abstract OsFlavor getOsFlavor();

	/**
	 * Whether a Ulimit check is needed for this OS. Defaults to "true", so the
	 * check takes place unless a subclass overrides it.
	 * 
	 * @return true, if the Ulimit check is required
	 */
	public boolean isUlimitRequired() {
		// Windows and OsTypeOther override this to return false.
		return true;
	}

	/**
	 * If the subclass does not override, this is considered a unique
	 * localization implementation.
	 */
	@Override
	protected String getResourceTextPrefix() {
		// Localization key prefix; subclasses share it unless they override.
		return "IN_OS_TYPE_";
	}
	
	/**
	 * Defines the mapping between {@link CpuModel} and {@link OsType} specific strings.
	 * Ex: In case of AMD, OsTypeWindows#getOsHardwareModel returns 'AMD64' and
	 * for Linux, OsTypeLinux#getOsHardwareModel returns 'x86_64'.
	 * @param cpuModel the cpu model
	 * @return the OS specific hardware model, or null if not defined
	 */
	public String getOsHardwareModel(final CpuModel cpuModel) {
	  // Null means no OS-specific hardware model string is defined; callers must handle null.
	  return null;
	}
}
