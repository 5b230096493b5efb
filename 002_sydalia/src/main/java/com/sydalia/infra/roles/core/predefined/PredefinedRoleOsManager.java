/*
 * Manager role for the OS technology, which narrows its resources to the OS code alone.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.types.TechnologyCodeOs;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;

import java.util.LinkedList;

public class PredefinedRoleOsManager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductInsight.TECHNOLOGY_OS;
	}

	@Override
	protected LinkedList<Resource<?>> getResources() throws PssInternalException {
		LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
		resources.add(ResourcesFactory.produce("TECHNOLOGY", new TechnologyCodeOs().getCode()));
		return resources;
	}

}
