/*
 * Unix-flavored SunOS variant named "SunOS_x86" for both database and package;
 * produceByJavaProperty returns it only when the OS name contains "sunos" and os.arch equals
 * "x86".
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

/*
 * 
 * The Class OsTypeSunX86.
 */
public class OsTypeSunX86 extends OsType {

	public OsTypeSunX86() {
		super("SunOS_x86");
	}

	@Override
	public String getPackageName() {
		return "SunOS_x86";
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
