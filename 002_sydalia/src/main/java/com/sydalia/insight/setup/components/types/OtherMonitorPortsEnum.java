/*
 * Declares a typed enumeration on I3Enum with two monitor port modes, static and dynamic, each
 * created once as a shared constant.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.shared.util.enums.base.I3Enum;

public class OtherMonitorPortsEnum extends I3Enum
{
    protected OtherMonitorPortsEnum(String name)
    {
        super(OtherMonitorPortsEnum.class, name);
    }

    public static final OtherMonitorPortsEnum MONITOR_PORTS_STATIC = new OtherMonitorPortsEnum("static");
    public static final OtherMonitorPortsEnum MONITOR_PORTS_DYNAMIC = new OtherMonitorPortsEnum("dynamic");
}
