/*
 * Defines four action-item origin codes and a lookup table, built on the first call of produce,
 * that turns a code string into one of them. Setup-mode codes are mapped as well: the INSTALL and
 * EDIT setup modes both yield INSTALL, and the UNINSTALL setup mode yields UNINSTALL.
 */
package com.sydalia.infra.actionitem.core;

import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ObjectsTable;

public class ActionItemOrigin extends Code {

	public static final ActionItemOrigin INSTALL = new ActionItemOrigin("INSTALL");

	public static final ActionItemOrigin UNINSTALL = new ActionItemOrigin("UNINSTALL");

	public static final ActionItemOrigin IVP = new ActionItemOrigin("IVP");

	public static final ActionItemOrigin UPDATE = new ActionItemOrigin("UPDATE");

	private static ObjectsTable<ActionItemOrigin> m_types = null;

	public static ActionItemOrigin produce(String code) throws PssInternalException {

		if (m_types == null) {

			ObjectsTable<ActionItemOrigin> types = new ObjectsTable<ActionItemOrigin>();

			types.addType(INSTALL);

			types.addTypeForAnotherCode(FactorySetupMode.INSTALL.getCode(), INSTALL);

			types.addTypeForAnotherCode(FactorySetupMode.EDIT.getCode(), INSTALL);

			types.addType(UNINSTALL);

			types.addTypeForAnotherCode(FactorySetupMode.UNINSTALL.getCode(), UNINSTALL);

			types.addType(IVP);

			types.addType(UPDATE);

			// UPDATE is registered twice, once by its own code and once through addTypeDefault.
			types.addTypeDefault(UPDATE);

			m_types = types;

		}

		// The code is passed as given, with no case conversion, unlike ActionItemStatus.produce.
		return m_types.get(code);

	}

	private ActionItemOrigin(String code) {

		super(code);

	}

	protected String getResourceTextPrefix() {

		return "IN_ACTION_ITEM_ORIGIN_";

	}

}
