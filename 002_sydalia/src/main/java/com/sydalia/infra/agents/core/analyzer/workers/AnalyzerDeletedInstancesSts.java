package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.sts.core.StsDeletedInstances;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * Reports instances that were deleted but still reported data within the TTL window.
 */
public class AnalyzerDeletedInstancesSts extends AbstractLocalIvpAnalyzer {
public static final int ERROR = 11299;

/**
Asks the FP for deleted instances that still report data.
@throws PssInternalException if an error occurs
 */
protected void analyzeOnMain() throws PssInternalException {
	// Only focal agents of the Insight and PW products take part; all others return at once.
	if (!isRelevant()) return; // only focal agents of Insight and PW

	DbProxy proxy = this.getAgent().getServer().getProxy();

	// prepare request
	String alias = "/proxy/"+proxy.getId()
		+"/product_n_code/"+getAgent().getProductCode()
		+"/FP";

	// send request to FP
	HashSet<String> instances = StsDeletedInstances.sendRequestDeletedInstances(alias, getTtlMilliseconds());

	if (instances.size() == 0) return;

	// add result message
	this.addMessage(getMessage(instances));
}


/**
Generates the result message.
@param instances a list of deleted instance names
@return the message
@throws PssInternalException if an error occurs
 */
public static UiMessage getMessage(Set<String> instances) throws PssInternalException {
	// Integer division, so a TTL of 90500 ms shows as 90 seconds.
	long seconds = getTtlMilliseconds()/1000;

	UiMessage message = new UiMessage(ERROR, "deleted instances data reporting");
	message.setParameter("seconds", seconds);
	message.setParameter("instances", new EnhancedSet(instances).toNiceString());
	return message;
}


/**
returns the TTL in milliseconds
@throws PssInternalException if an error occurs
 */
public static long getTtlMilliseconds() throws PssInternalException {
	int slices = StsRegistrySettings.getInstance().getSettingInt("sts-ivp-deleted-instance-data-slices");
	// The TTL is the slice count times the timeslice size, e.g. 4 slices of 900000 ms give 3600000
	// ms. The product is computed in the type of the two factors before widening to long.
	long ttlMilliseconds = slices*StsRegistrySettings.getInstance().getTimesliceSize();
	return ttlMilliseconds;
}


private boolean isRelevant() {
	if (!this.getAgent().getInstallationCode().equals(InstallationCode.FOCAL)) return false;

	ProductCode productCode = this.getAgent().getProductCode();
	if (productCode.equals(RegisteredProductInsight.PRODUCT_CODE)) return true;
	if (productCode.equals(RegisteredProductPw.PRODUCT_CODE)) return true;

	return false;
}


}
