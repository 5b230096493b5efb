/*
 * Checks that a product's focal installation answers. The product comes from the "product-code"
 * setting or, when that is absent, is the focal product derived from the agent's product through
 * its server proxy; a message is added only when the check reports it down.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * check that focal replied
 */
public class AnalyzerConnectProductFocal extends AbstractRemoteIvpAnalyzer {

	@Override
	public void analyzeOnLocalMachine() throws PssInternalException {
		AgentVirtual agent = getAgent();

		DbProxy proxy = agent.getServer().getProxy();

		String productCode = getSettings().getSetting("product-code", false);
		if(productCode == null) {
			ProductCode product = agent.getProductCode();
			ProductCode focal = product.getFocalProduct(proxy);
			// With a product code of PW, whether configured or derived, the alias becomes
			// /product_n_code/PW/FP.
			productCode = focal.getCode();
		}

		// check connectivity
		String alias = "/product_n_code/" + productCode + "/FP";

		// the check runs with the main thread indication cleared, then restored
		boolean isMain = MainThread.isMainThread();
		try {
			MainThread.setMainThread(false);
			CommunicationVerifier verifier = new CommunicationVerifier();
			boolean isUp = verifier.isAgentUp(alias);
			if(isUp) {
				return;
			}
		} finally {
			// The finally block restores the flag both after the early return on success and when
			// the check throws.
			MainThread.setMainThread(isMain);
		}

		UiMessage message = new UiMessage(11583, "focal down");
		message.setParameter("product", productCode);
		message.setParameter("installation", "FP");
		addMessage(message);
	}
}
