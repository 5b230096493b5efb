package com.sydalia.infra.main.core;

/**
 *  Runs the ASD installation update on UI nodes.
 */
public class UiAsdHandler extends UiAbstractAsdHandler {

    /**
     * The default service ID for this handler.
     */
    public static final String SERVICE_ID = "in-ui-handle-asd";

    /**
     * This name must match the static method on AdaptersSettingsManager exactly, since it is
     * looked up by reflection.
     */
    @Override
    protected String getUiAsdMethod(){
        return "updateASDInstallation";
    }
}
