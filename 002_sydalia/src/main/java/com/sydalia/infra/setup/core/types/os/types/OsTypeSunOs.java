/*
 * Unix-flavored SunOS type, named "SunOS" for database and package; produceByJavaProperty selects
 * it when the OS name contains "sunos" and os.arch is not exactly "x86".
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

/**
 * 
 * The Class OsTypeSunOs for Sun OS.
 */
public class OsTypeSunOs extends OsType {

	public OsTypeSunOs() {
		super("SunOS");
	}

	@Override
	public String getPackageName() {
		return "SunOS";
	}

	@Override
	public OsFlavor getOsFlavor() {
		return new OsFlavorUnix();
	}

	@Override
	public String getPackageSelfExtractSuffix() {
		return "";
	}

}
