/*
 * Accepts any reply that starts with "+OK", whatever text follows it. Any other reply raises
 * InfraException carrying the full text, which PlugRequest.doUnsafeProcess then wraps as error
 * 17508.
 */
package com.sydalia.infra.sdk.core.technology;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

public class PlugRequestResultSimple extends PlugRequest {

	public PlugRequestResultSimple(GuiApi guiApi, TechnologyCode technologyCode, String productCode, String suffix, DbServer server)
	throws PssInternalException {

		super(guiApi, technologyCode, productCode, suffix, server);
	}


	protected void analyzeResult(String result)
	throws PssInternalException {

		if(result.startsWith("+OK"))
			return;

		throw new InfraException(null, "error returned:\n" + result);
	}
}
