/*
 * Describes Linux as a Unix-flavored OS type with "Linux" as both database and package name;
 * FactoryOsType.produceByJavaProperty picks it when the lowercased OS name contains "linux" and
 * none of the earlier windows, sunos, aix or hp checks matched.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

/**
 * The Class OsTypeLinux for linux OS.
 */
public class OsTypeLinux extends OsType {
	public static final String MODEL_LINUX_32 = "i686";
	public static final String MODEL_LINUX_IA64 = "ia64";
	public static final String MODEL_LINUX_AMD64 = "x86_64";

	public OsTypeLinux() {
		super("Linux");
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.setup.core.types.os.types.OsType#getPackageName()
	 */
	@Override
	public String getPackageName() {
		return "Linux";
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.setup.core.types.os.types.OsType#getOsFlavor()
	 */
	@Override
	public OsFlavor getOsFlavor() {
		return new OsFlavorUnix();
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.infra.setup.core.types.os.types.OsType#getPackageSelfExtractSuffix()
	 */
	@Override
	public String getPackageSelfExtractSuffix() {
		return "";
	}

  @Override
  public String getOsHardwareModel(final CpuModel cpuModel) {
    // AMD yields "x86_64"; any other model, Itanium included, yields "ia64". A null cpuModel
    // throws NullPointerException.
    if (cpuModel.equals(CpuModel.AMD)) {
      return MODEL_LINUX_AMD64;
    }
    return MODEL_LINUX_IA64;
  }
}
