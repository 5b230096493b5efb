/*
 * Binds four installer request names (framework install, attach, detach and detach summary) to the
 * classes that serve them, under the progress handler that the main listener registers as
 * "in-main-progress-handler". All of the work happens in the overridden fillRequestsTable, which
 * pairs each request name with its class through the inherited addRequestType. The class
 * references live in static fields, so every instance of this handler shares them.
 */
package com.sydalia.infra.main;

import com.sydalia.infra.main.requests.installer.RequestAttach;
import com.sydalia.infra.main.requests.installer.RequestDetach;
import com.sydalia.infra.main.requests.installer.RequestDetachSummary;
import com.sydalia.infra.main.requests.installer.RequestInstallNewFramework;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

/**
 * This is the request handler running at the main listener for progress
 * requests.
 */
public class MainHandlerProgress extends ProgressHandler {

    /**
     * The default service ID for this handler.
     */
    public static final String SERVICE_ID = "in-main-progress-handler";

    /**
     * Create an object of the handler.
     */
    public MainHandlerProgress() throws PssInternalException {
    }

    /**
     * These static fields start as null and are filled on the first fillRequestsTable call; later
     * calls, on this or any other instance, reuse the stored class.
     */
    private static Class requestDetachSummaryClass;
    private static Class requestDetachClass;
    private static Class requestAttachClass;
    private static Class requestInstallNewFrameworkClass;

    /**
     * Put the request-to-functions table.
     */
    @Override
    protected void fillRequestsTable() throws PssInternalException {
        // The null check means each field is assigned only once; since a class literal always
        // yields the same Class object, skipping it would leave the registered table unchanged.
        if (requestInstallNewFrameworkClass == null) {
            requestInstallNewFrameworkClass = RequestInstallNewFramework.class;
        }
        addRequestType("install-new-framework",
                requestInstallNewFrameworkClass);

        if (requestAttachClass == null) {
            requestAttachClass = RequestAttach.class;
        }
        addRequestType("attach", requestAttachClass);

        if (requestDetachClass == null) {
            requestDetachClass = RequestDetach.class;
        }
        // The same name "detach" is bound to RequestInternalDetach in MainHandlerSimple, so which
        // class serves a "detach" request depends on which handler's service id receives it.
        addRequestType("detach", requestDetachClass);

        if (requestDetachSummaryClass == null) {
            requestDetachSummaryClass = RequestDetachSummary.class;
        }
        addRequestType("detach-summary",
                requestDetachSummaryClass);
    }

}
