/*
 * Plugs out the SDK technology named by the sdk-technology-code parameter and reports the
 * resulting action items. doWorkOnMainJvm resolves the code through RegisteredProducts into a
 * TechnologyCode, runs SdkPlugOutCore on it and passes the returned ActionItems to the inherited
 * report. addValidArguments also accepts internal-action-items-auto-mode, which this class does
 * not read itself, and running the driver needs install administration permission.
 */
package com.sydalia.infra.cli.drivers.sdk;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sdk.core.SdkPlugOutCore;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

public class DriverSdkPlugOut extends DriverRunThroughMainLocally
{

	
	/***********************************************************************
	 * Adds the valid arguments for this driver.
	 * @throws PssInternalException
	 */

	protected void addValidArguments ( ) throws PssInternalException
	{
		super.addValidArguments ( );
		// Added after the base arguments, so it is accepted in addition to them.
		getArguments ( ).addValidArgument ( "internal-action-items-auto-mode" );
	}

	
	/***********************************************************************
	 * Plugs out the SDK technology and reports the action items.
	 * @throws PssInternalException
	 */

	protected void doWorkOnMainJvm ( ) throws PssInternalException
	{
		Parameters parameters = getParameters ( getArguments ( ) );
		String techCode = parameters.getParameterValue ( "sdk-technology-code", true );
		// The code is resolved before any plug-out work, so an unknown code fails here.
		TechnologyCode technologyCode = RegisteredProducts.getInstance ( ).produceTechnology ( techCode );
		SdkPlugOutCore sdkPlugOutCore = new SdkPlugOutCore ( technologyCode, null );
		ActionItems actionItemsContainer = sdkPlugOutCore.doPlugOut ( );
		// The items returned by the plug-out are reported through the inherited report method.
		actionItemsReport ( actionItemsContainer );
	}

	
	/***********************************************************************
	 Returns the permission required to run this driver.
	 @return the install administration permission
	 @throws PssInternalException
	 */
	protected Permission getRequiredPermission ( ) throws PssInternalException
	{
		return UserPermissionsManager.ADMINISTRATE_INSTALL;
	}

}
