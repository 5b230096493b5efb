/*
 * Describes Windows: database name "Windows" (getByDbName also accepts "Windows NT"), package
 * prefix "WIN", self-extract suffix ".exe", Windows flavor and no ulimit check.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.OsVersion;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;

/**
 * The Class OsTypeWindows specific details for Windows OS.
 */
public class OsTypeWindows extends OsType {

  public static final String MODEL_WIN_32 = "x86";
  public static final String MODEL_WIN_IA64 = "IA64";
  public static final String MODEL_WIN_AMD64 = "AMD64";
  /** The Windows Vista OS version. */
  public static final OsVersion VERSION_VISTA = new OsVersion("6.0");

  public OsTypeWindows() {
		super("Windows");
	}

	@Override
	public String getPackageName() {
		return "WIN";
	}

	@Override
	public OsFlavor getOsFlavor() {
		return new OsFlavorWindows();
	}
	
	@Override
  public String getPackageSelfExtractSuffix() {
    // Windows packages self-extract as executables, so the package file name ends in ".exe".
    return ".exe";
  }

	/**
	 * Supplies the fixed code "Windows" for translation lookup.
	 */
	@Override
  protected String getCodeForTranslation() {
    return "Windows";
  }


	@Override
	public boolean isUlimitRequired() {
		return false;
	}

  @Override
  public String getOsHardwareModel(final CpuModel cpuModel) {
    // AMD yields "AMD64"; any other model, Itanium included, yields "IA64". cpuModel must be
    // non-null, since equals is called on it.
    if (cpuModel.equals(CpuModel.AMD)) {
      return MODEL_WIN_AMD64;
    }
    return MODEL_WIN_IA64;
  }
}
