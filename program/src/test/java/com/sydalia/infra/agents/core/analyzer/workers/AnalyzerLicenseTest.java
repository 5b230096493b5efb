package com.sydalia.infra.agents.core.analyzer.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.license.LC;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The licence check of an agent on the installed root: the features that its product and
 * installation need come from the database, and with no licence stored the check refuses each.
 */
public class AnalyzerLicenseTest {

	@Test
	public void featuresNeededAreRefusedWithoutLicence() throws Exception {
		InstalledRoot.use();
		// These static flags make the calls act as on the focal point's main; finally resets them
		// so other tests see the defaults.
		CommunicationForI3FP.inI3FP = true;
		CommunicationForI3FP.inMain = true;
		try {
			List<String> features = new AnalyzerLicense().getFeature(
					RegisteredProducts.getInstance().produceProduct("IS"), InstallationCode.FOCAL);
			// For IS on a focal installation, the database lists LST as the only feature needed.
			assertEquals(Arrays.asList("LST"), features);

			LC lc = new LC("IS", InstallationCode.FOCAL.getCode(), features.get(0), "localhost");
			// No licence row is stored for this feature, so the licence loaded from the database
			// is invalid.
			lc.getFromDB();
			assertFalse(lc.isValid());
		} finally {
			CommunicationForI3FP.inI3FP = false;
			CommunicationForI3FP.inMain = false;
		}
	}
}
