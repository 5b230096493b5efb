package com.sydalia.infra.license.core;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ObjectsTable;

/**
 * <p>Title: LicenseFeature</p>
 */

public class LicenseFeature extends Code {
// License feature constants- to avoid many instances of the same feature objects

	public static final LicenseFeature UI            = new LicenseFeature("LUI");
	public static final LicenseFeature INSIGHT       = new LicenseFeature("LIS");
	public static final LicenseFeature ALERTS        = new LicenseFeature("LPU");
	public static final LicenseFeature PW            = new LicenseFeature("LPW");
	public static final LicenseFeature COLLECTOR     = new LicenseFeature("LCL");
	/** license for smartlink */
	public static final LicenseFeature SMARTLINK     = new LicenseFeature("LST");
	public static final LicenseFeature FORESIGHT     = new LicenseFeature("LFS");



	/** Constructor */
	private LicenseFeature(String licenseCode) {
		super(licenseCode);
	}

	protected String getResourceTextPrefix() {

		return "IN_LICENSE_FEATURE_CODE_";
	}

	/**
	 * Maps a feature code string to one of the shared constants, so the same code always yields
	 * the same instance.
	 */
	public static LicenseFeature produce(String code) throws PssInternalException {

		ObjectsTable<LicenseFeature> table = m_table;

		// The table is built lazily on the first call; a concurrent first call may build it twice,
		// and each build holds the same constants.
		if (table == null) {

			// initiate the table
			table = new ObjectsTable<LicenseFeature>();

			table.addType(UI);
			table.addType(INSIGHT);
			table.addType(ALERTS);
			table.addType(PW);
			table.addType(COLLECTOR);
			table.addType(SMARTLINK);
			table.addType(FORESIGHT);

			// update the variable
			m_table = table;
		}

		// The result for a code outside the seven registered constants depends on
		// ObjectsTable.get.
		return m_table.get(code);

	}// end produce()

	/** the singleton version of the table */
	private static ObjectsTable<LicenseFeature> m_table = null;

}
