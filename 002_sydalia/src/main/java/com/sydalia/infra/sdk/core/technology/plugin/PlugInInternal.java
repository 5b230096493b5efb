/*
 * Builds a plug-in internal request by passing its message code, the GUI progress API, technology,
 * product code and server to PlugRequestResultSimple, adding nothing of its own.
 */
package com.sydalia.infra.sdk.core.technology.plugin;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.core.technology.PlugRequestResultSimple;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * Asks the product's focal server to run its plug-in internal script for one technology.
 */
public class PlugInInternal extends PlugRequestResultSimple {

	/**
	 * The plug-in update and plug-out classes on the same base differ from this one only in this
	 * string.
	 */
	private static final String MESSAGE_CODE = "-plug-in-internal";

	public PlugInInternal(GuiApi guiApi, TechnologyCode technologyCode, String productCode, DbServer server) throws PssInternalException {
		super(guiApi, technologyCode, productCode, MESSAGE_CODE, server);
	}
}
