/*
 * Describes AIX as a Unix-flavored OS type with "AIX" as both database and package name, keeping
 * the base defaults: ulimit check on, no hardware model string.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

/**
 * The Class OsTypeAix for AIX OS.
 */
public class OsTypeAix extends OsType {
	/**
	 * The code "AIX" is what getDbName returns, so FactoryOsType registers this class under that
	 * key.
	 */
	public OsTypeAix() {
		super("AIX");
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.setup.core.types.os.types.OsType#getPackageName()
	 */
	@Override
	public String getPackageName() {
		return "AIX";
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
}
