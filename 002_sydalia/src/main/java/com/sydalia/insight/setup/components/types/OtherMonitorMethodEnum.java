/*
 * Defines two monitoring-method values, local and remote, as I3Enum constants registered under
 * this class. The protected constructor limits new values to this package and subclasses.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.shared.util.enums.base.I3Enum;

public class OtherMonitorMethodEnum extends I3Enum
{
	protected OtherMonitorMethodEnum(String a_value) 
	{
		super(OtherMonitorMethodEnum.class, a_value);
	}
	
	public static final OtherMonitorMethodEnum MONITOR_METHOD_LOCAL = 	new OtherMonitorMethodEnum("local");
	public static final OtherMonitorMethodEnum MONITOR_METHOD_REMOTE = 	new OtherMonitorMethodEnum("remote");

}
