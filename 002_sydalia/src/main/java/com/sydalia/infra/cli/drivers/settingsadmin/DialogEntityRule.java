package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.dialogs.utils.DialogsUtils;

/**
 * A rule of a definition that the settings import reads.
 */
public abstract class DialogEntityRule {

	/**
	 * @return the rule type of the pattern, as the dialogs store it: whether it is a regular expression
	 */
	protected int isRegExp(String rule) {
		// An int rather than a boolean: the rule type code the dialogs store.
		return DialogsUtils.isRegExp(rule);
	}
}
