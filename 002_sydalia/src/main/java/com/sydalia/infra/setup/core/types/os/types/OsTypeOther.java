/*
 * Represents an unrecognized OS: database key "(Unknown)", package name "Other", Unix flavor, no
 * ulimit check.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

/*
 * 
 * The Class OsTypeOther for other OS.
 */
public class OsTypeOther extends OsType {
	/**
	 * getAllInstallableTypes excludes this type, and produceByJavaProperty returns null instead of
	 * it for unmatched names.
	 */
	public OsTypeOther() {
		super("(Unknown)");
	}

	@Override
	public String getPackageName() {
		return "Other";
	}

	@Override
	public OsFlavor getOsFlavor() {
		return new OsFlavorUnix();
	}

	@Override
	public String getPackageSelfExtractSuffix() {
		return "";
	}

	@Override
	public boolean isUlimitRequired() {
		return false;
	}

}
