package com.sydalia.infra.setup.requests;

import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import org.jdom.Element;

/**
 * GUI entry point for setup requests, delegated to {@link RequestSetup}.
 * 
 */
public class RequestGuiSetupFramework extends GuiApiProgress {

    @Override
    public void performRequest(Element request, Element response) throws Throwable {

        // All setup handling is in RequestSetup; this passes itself along for progress reporting.
        RequestSetup.handleSetup(this, request, response);
    }

}
