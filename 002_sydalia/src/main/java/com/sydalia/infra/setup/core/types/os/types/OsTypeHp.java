/*
 * Describes HP-UX as a Unix-flavored OS type, named "HP-UX" in both the database and the package
 * file names, and maps CPU models onto the two HP hardware model strings.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

/**
 * The Class OsTypeHp for HP OS.
 */
public class OsTypeHp extends OsType {
	public static final String MODEL_HP_PA_RISC = "pa-risc";
	public static final String MODEL_HP_IA64 = "ia64";

	public OsTypeHp() {
		super("HP-UX");
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.setup.core.types.os.types.OsType#getPackageName()
	 */
	@Override
	public String getPackageName() {
		return "HP-UX";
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
    // Only Itanium maps to "ia64"; every other model, for example AMD, falls through to "pa-risc".
    // cpuModel must not be null, since equals is called on it.
    if (cpuModel.equals(CpuModel.ITANIUM)) {
      return MODEL_HP_IA64;
    }
    return MODEL_HP_PA_RISC;
  }

}
