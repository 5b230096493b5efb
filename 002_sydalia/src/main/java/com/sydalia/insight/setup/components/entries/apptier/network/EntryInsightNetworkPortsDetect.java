/*
 * Supplies the default list of network ports for the network-ports field on Oracle and OA tiers.
 * The constructor puts in scope the parameters that handleDefaults reads. On Oracle tiers, the
 * default is a single port taken from oracle-port. On OA tiers, the ports of the detected real
 * instance are used, but only in LISTENER mode and only when install-insight is enabled. Other
 * tiers get no default.
 */
package com.sydalia.insight.setup.components.entries.apptier.network;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryInsightOaRealInstance;
import com.sydalia.insight.setup.components.entries.apptier.oa.OaDetectedInstance;
import com.sydalia.insight.setup.components.types.form.FactoryOaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInsightNetworkPortsDetect extends CollectionEntryDetectList {
    public EntryInsightNetworkPortsDetect(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        if ( setupProcess instanceof SetupProcessTierOracle ) {
            addScope("oracle-port");
        }
        else if ( setupProcess instanceof SetupProcessTierOa ) {
            addScope("oa-real-instance-name");
            addScope("install-insight");
            addScope("oa-form-mode");
        }
    }

    /**
     * ports stays null on tiers or modes with no default; the final guard then skips
     * setDefaultValue, so no default is set rather than an empty one.
     */
    protected void handleDefaults() throws PssInternalException {
        ComplexParameter ports = null;

        if ( getSetupProcess() instanceof SetupProcessTierOracle ) {
            String port = getParameters().getParameterValue("oracle-port", true);
            // Builds a one-port entry from the text form; for example, oracle-port 1521 gives the
            // value "port=1521".
            ports = new ComplexParameter("network-ports", "port="+port);
        }
        else if ( getSetupProcess() instanceof SetupProcessTierOa ) {
            {
                // Returns before any default is set when Insight is not being installed.
                boolean isInstallInsight = getParameters().getParameterValueAsBoolean(
                    "install-insight", true
                );
                if ( isInstallInsight == false ) {
                    return;
                }
            }
            {
                String formMode = getParameters().getParameterValue("oa-form-mode", true);
                FactoryOaFormMode factoryFormMode = new FactoryOaFormMode();

                // The form mode name is resolved through FactoryOaFormMode before being compared
                // with LISTENER.
                if ( factoryFormMode.getByName(formMode).equals(OaFormMode.LISTENER) ) {
                    CollectionEntries entries = getEntries();
                    // Reads the detection results held by the EntryInsightOaRealInstance entry in
                    // the same entry collection, then picks the instance whose name the user chose
                    // in oa-real-instance-name.
                    EntryInsightOaRealInstance entry = (EntryInsightOaRealInstance) entries.getFirstEntryByClass(EntryInsightOaRealInstance.class);
                    String realInstanceName = getParameters().getParameterValue("oa-real-instance-name", true);
                    OaDetectedInstance realInstance = entry.getDetectedInstance(realInstanceName);
                    // Each detected port becomes a port item of the network-ports complex
                    // parameter.
                    ports = new ComplexParameter("network-ports", "port", realInstance.getPorts());
                }
            }
        }

        if ( ports != null ) getDefaults().setDefaultValue(ports);
    }

    /**
     * Names the parameter this detect-list entry fills, which matches the name of the
     * ComplexParameter built in handleDefaults.
     */
    protected String getRequiredField() throws PssInternalException {
        return "network-ports";
    }

    protected boolean isAllowEditChange() {
        return true;
    }
}
