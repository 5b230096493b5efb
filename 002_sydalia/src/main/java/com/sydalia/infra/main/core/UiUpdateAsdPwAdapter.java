package com.sydalia.infra.main.core;

/**
 *  Runs the PW data source update on UI nodes.
 */
public class UiUpdateAsdPwAdapter extends UiAbstractAsdHandler {

    /**
     * The default service ID for this handler.
     */
    public static final String SERVICE_ID = "in-ui-update-pw-adapter";

    /**
     * The method name is looked up by reflection at run time, so a typo fails only when the
     * service runs.
     */
    @Override
    protected String getUiAsdMethod(){
        return "updatePWDataSource";
    }
}
