/*
 * Looks up the license feature codes for the agent's product and installation codes with the
 * GetFeatuesForAgent query from in_license.xml. It checks each code with an LCClient and adds a
 * "no license" message for every feature that is not valid. An empty feature list adds no message.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.license.LCClient;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.ArrayList;
import java.util.List;

public class AnalyzerLicense extends AbstractRemoteIvpAnalyzer {

public void analyzeOnLocalMachine() throws PssInternalException {
	ProductCode productCode = getAgent().getProductCode();
	InstallationCode installationCode = getAgent().getInstallationCode();

	List<String> features = getFeature(productCode, installationCode);
	checkLicense(productCode, installationCode, features);
}

protected List<String> getFeature(ProductCode productCode, InstallationCode installationCode) throws PssInternalException {
	ArrayList<String> features = new ArrayList<String>();
	
	// get feature of agent
	Parameters parameters = new Parameters();
	// Both codes are passed as named parameters so the query returns only this agent's features.
	parameters.setParameter("installation", installationCode.getCode());
	parameters.setParameter("product", productCode.getCode());
	I3DbQuery query = new I3DbQuery("GetFeatuesForAgent", "in_license.xml", parameters);
	// Collects FEATURE_CODE from each row in query order; duplicate rows are kept, so a repeated
	// feature is checked and reported twice.
	while (query.skipToNextRow()) {
		features.add(query.getCurrentRowColumnValue("FEATURE_CODE"));
	}

	return features;
}

private void checkLicense(ProductCode productCode, InstallationCode installationCode, List<String> features) throws PssInternalException {
	for (String feature : features) {
		// A new client is built for each feature from the same product and installation codes.
		LCClient client = new LCClient(productCode.getCode(), installationCode.getCode(), feature);
		if (client.isValid()) continue;

		// One message per invalid feature, naming the feature together with the product and
		// installation codes.
		UiMessage message = new UiMessage(11585, "no license");
		message.setParameter("feature", feature);
		message.setParameter("product", productCode.getCode());
		message.setParameter("installation", installationCode.getCode());
		addMessage(message);
	}
}


}
