/*
 * Supplies the .NET technology code that the inherited logic turns into the role's name and its
 * technology resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;

public class PredefinedRoleDotNetManager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductDotNet.TECHNOLOGY_DOTNET;
	}

}
