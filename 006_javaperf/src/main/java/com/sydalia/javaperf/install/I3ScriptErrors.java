/*
 * Numeric failure codes for output events, 4100 to 4105; I3CommAgent reports both setup and script
 * failures with 4100.
 */
package com.sydalia.javaperf.install;

public class I3ScriptErrors
{
    public static final int GEN_I3_COMMAGENT_ERROR = 4100;
    public static final int GEN_ACTION_ITEM_ERROR = 4101;
    public static final int ACTION_ITEM_NOTFOUND_ERROR = 4102;
    public static final int GEN_DETECTOR_ERROR = 4103;
    public static final int DETECTOR_RESOURCE_NOTFOUND_ERROR = 4104;
    public static final int PREUNINSTALL_ACTION_ITEM_NOTFOUND_ERROR = 4105;
}
