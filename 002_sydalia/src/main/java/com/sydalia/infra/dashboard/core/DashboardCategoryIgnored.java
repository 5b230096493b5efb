/*
 * Holds the items whose criticality is IGNORE under the localized "ignored" name. It always
 * reports status IGNORE and the lowest int status value, whatever its counts hold.
 */
package com.sydalia.infra.dashboard.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class DashboardCategoryIgnored extends DashboardCategory {
	public DashboardCategoryIgnored(UiLanguage language) throws PssInternalException {
		super(new UiMessage(17992, "ignored").getTextSafe(language), DashboardDetailType.IGNORED);
	}

	protected int getStatusValue(){
		return Integer.MIN_VALUE;		
	}
	protected Status getMaxStatus(){
		return Status.IGNORE;
	}

}
