/*
 * Base for per-technology manager roles: a subclass names one technology code, and from it this
 * class derives both the role name and the resources the role covers.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.types.TechnologyCodeOs;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;

import java.util.LinkedList;

public abstract class PredefinedRoleTechologyManager extends PredefinedRoleManager {

	protected abstract TechnologyCode getTechnologyCode();

	@Override
	protected LinkedList<Resource<?>> getResources() throws PssInternalException {
		LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
		resources.add(ResourcesFactory.produce("TECHNOLOGY", getTechnologyCode().getCode()));
		// Unless a subclass overrides this method, as the OS role does, the OS technology is added
		// as a second resource, so the manager role also covers OS.
		resources.add(ResourcesFactory.produce("TECHNOLOGY", new TechnologyCodeOs().getCode()));
		return resources;
	}

	@Override
	protected String getName() throws PssInternalException {
		// The name is the code's resource text plus " Manager"; for example, the text "Oracle"
		// gives "Oracle Manager".
		String result = new StringBuffer().append(getTechnologyCode().getResourceText()).append(" Manager").toString();
		return result;
	}

}
