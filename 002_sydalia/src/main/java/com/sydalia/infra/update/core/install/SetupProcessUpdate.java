/*
 * Defines the setup process named "update". It has LAST priority, returns null for both its
 * components and its required processes, and takes its display name from the
 * IN_SETUP_PROCESS_UPDATE UI constant.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessPriority;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

public class SetupProcessUpdate extends SetupProcess {
    /**
     * internal name
     */
    public static final String NAME = "update";

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException {
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getNiceName() throws PssInternalException {
        // The language is built from the process parameters, so the name follows the language
        // those parameters carry.
        UiLanguage language = new UiLanguage(getParameters());
        return new UiMessageConstants(language).getConstant("IN_SETUP_PROCESS_UPDATE");
    }

    @Override
    protected SetupProcessPriority getPriority() {
        return SetupProcessPriority.LAST;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException {
        return null;
    }
}
