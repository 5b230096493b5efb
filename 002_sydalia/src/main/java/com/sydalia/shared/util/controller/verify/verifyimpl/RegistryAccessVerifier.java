/*
 * Checks that a configured registry path can be read by sending one get request through
 * RegistryRequestBuilder and inspecting the get element of the reply. A code other than "0" fails
 * the rule and stores the reply's description. A missing error or code element counts as success.
 * Exceptions from sending or parsing are recorded under REGISTRY_ERROR and rethrown.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import org.jdom.Element;

/**
 * Registry access verifier.
 *
 *
 */
public class RegistryAccessVerifier extends AbstractVerifier {

	protected String m_registryPath;

	/** {@inheritDoc} */
	@Override
	public void init(Conf configuration) throws Exception {
		super.init(configuration);
		m_registryPath = configuration.getString("registry-path");
	}

	/** {@inheritDoc} */
	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception {
		boolean result = true;
		status.put("REGISTRY_PATH", m_registryPath);
		RegistryRequestBuilder rb = new RegistryRequestBuilder(1);
		rb.addGet(1, m_registryPath);

		try {
			RegistryResponseHandler rh = rb.sendRequestToFocal();
			// If the reply has no get element, get is null and the next line throws, which the
			// catch records.
			Element get = rh.getResponse().getChild("get");
			// The code is compared as text, so only the exact string "0" counts as success.
			if (get.getChild("error") != null && get.getChild("error").getChild("code") != null && !get.getChild("error").getChild("code").getText().equals("0")) {
				status.put("REGISTRY_ERROR", get.getChild("error").getChild("description").getText());
				result = false;
			}
		} catch (Exception e) {
			status.put("REGISTRY_ERROR", e);
			throw e;
		}
		return result;
	}
}
