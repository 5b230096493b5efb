/*
 * Detects the "historical-data-supported" field during uninstall only. Whether the instance
 * technology supports showing historical data sets both the field's default and whether the entry
 * is enabled, so an unsupported technology disables the question with a false default.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierUninstallHistoricalDataSupported extends CollectionEntryDetectOneField {
    
    public EntryTierUninstallHistoricalDataSupported(SetupProcess p) throws PssInternalException {
        super(p);
    }
    
    @Override
    protected boolean runInMode(SetupMode mode) throws PssInternalException {
        // A null mode and any non-uninstall mode both skip the entry.
        if (mode == null) return false;
        if (!(mode instanceof SetupModeUninstall)) return false;
        return true;
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "historical-data-supported";
    }
    
    @Override
    protected void handleDefaults() throws PssInternalException {
        // The parent's defaults are applied first, then the field's default is overwritten with
        // the technology value.
        super.handleDefaults();
        getDefaults().setDefaultValue(getRequiredField(), isUnmonitorSupported((SetupProcessTier)getSetupProcess()));
    }
    
    protected boolean isEnabled() throws PssInternalException {
        return isUnmonitorSupported((SetupProcessTier)getSetupProcess());
    }
    
    /**
     * Static, so the same answer serves the default and the enabled check.
     */
    public static boolean isUnmonitorSupported(SetupProcessTier process) throws PssInternalException {
        return process.getInstanceTechnology().isShowHistoricalDataSupported();
    }
    
}
