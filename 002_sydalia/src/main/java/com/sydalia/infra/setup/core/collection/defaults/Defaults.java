/*
 * Holds the default parameter values of one setup process and remembers which parameters the user
 * set explicitly, so that later program-supplied defaults do not overwrite a user's choice. Values
 * enter through setDefaultValue, which is refused for a user-changed name unless forced. They also
 * enter through setParametersFromUser and loadOverrides, which can mark names as user-changed.
 * applyDefaultsToParameters then copies every held value into a target Parameters set. A second
 * name set tracks changes that count for the summary, and deepClone copies both sets so a clone
 * can be edited separately.
 */
package com.sydalia.infra.setup.core.collection.defaults;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;

import org.jdom.Element;

public class Defaults {
    /**
     * Set only once a setup mode is known; while the process has no setup-mode parameter,
     * loadOverrides returns early and tries again on the next call.
     */
    private boolean m_overridesLoaded = false;
    private Parameters m_parameters = new Parameters();
    /**
     * Names the user changed; setDefaultValue without force leaves these untouched.
     */
    private HashSet<String> m_userExplicitChanged = new HashSet<String>();
    /**
     * Names whose change counts for the summary: those whose value differed from the held one in
     * setParametersFromUser without setAsChanged, plus those passed to setExplicitChanged.
     */
    private HashSet<String> m_userExplicitChangedForSummary = new HashSet<String>();

    public Defaults() {
    }

    public void loadOverrides(SetupProcess process) throws PssInternalException {
        if (m_overridesLoaded) {
            return;
        }
        String setupModeStr = process.getParameters().getParameterValue("setup-mode", false);
        if (setupModeStr == null) {
            return;
        }
        // Marked before the mode check, so a non-install mode also ends further loading attempts.
        m_overridesLoaded = true;
        FactorySetupMode factory = new FactorySetupMode();
        Object setupMode = factory.produce(setupModeStr);
        if (!(setupMode instanceof SetupModeInstall)) {
            return;
        }
        SetupRegistrySettings registry = SetupRegistrySettings.getInstance();
        // Overrides are looked up per process name; with no such registry subtree nothing is
        // applied.
        Element overrrides = registry.getSubTree("settings/defaults/" + process.getName());
        if (overrrides == null) {
            return;
        }
        Parameters newParameters = ParametersXml.produce(overrrides);
        // Overrides count as user changes (setAsChanged), so later setDefaultValue calls without
        // force cannot replace them, but they are not added to the summary set.
        this.setParametersFromUser(newParameters, true);
    }

    public Defaults deepClone() throws PssInternalException {
        Defaults state = new Defaults();
        // New name sets are built so that marking a parameter changed on the clone leaves the
        // original's sets unaffected.
        state.m_parameters = this.m_parameters.deepClone();
        state.m_userExplicitChanged = new HashSet<String>();
        state.m_userExplicitChanged.addAll(this.m_userExplicitChanged);
        state.m_userExplicitChangedForSummary = new HashSet<String>();
        state.m_userExplicitChangedForSummary.addAll(this.m_userExplicitChangedForSummary);
        state.m_overridesLoaded = this.m_overridesLoaded;
        return state;
    }

    public Parameter getParameter(String parameterName) throws PssInternalException {
        return this.m_parameters.getParameter(parameterName, false);
    }

    public Parameters getParameters() throws PssInternalException {
        return this.m_parameters;
    }

    public String getParameterValue(String parameterName) throws PssInternalException {
        Parameter parameter = this.getParameter(parameterName);
        if (parameter == null) {
            return null;
        }
        return parameter.getValue();
    }

    public Integer getParameterValueAsInteger(String parameterName) throws PssInternalException {
        String strValue = this.getParameterValue(parameterName);
        if (strValue == null) {
            return null;
        }
        // A value that is not a decimal integer makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.valueOf(Integer.parseInt(strValue));
    }

    public Boolean getParameterValueAsBoolean(String parameterName) throws PssInternalException {
        String strValue = this.getParameterValue(parameterName);
        if (strValue == null) {
            return null;
        }
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
        // such as "yes", gives false.
        return Boolean.valueOf(Boolean.parseBoolean(strValue));
    }

    public void removeDefaultValue(String parameterName) throws PssInternalException {
        this.m_parameters.removeParameter(parameterName);
    }

    public void setDefaultValue(String parameterName, boolean value) throws PssInternalException {
        Parameter parameter = new Parameter(parameterName, value);
        this.setDefaultValue(parameter);
    }

    public void setDefaultValue(String parameterName, Code value) throws PssInternalException {
        Parameter parameter = new Parameter(parameterName, value);
        this.setDefaultValue(parameter);
    }

    public void setDefaultValue(String parameterName, int value) throws PssInternalException {
        Parameter parameter = new Parameter(parameterName, value);
        this.setDefaultValue(parameter);
    }

    public void setDefaultValue(String parameterName, String value) throws PssInternalException {
        this.setDefaultValue(parameterName, value, false);
    }

    public void setDefaultValue(String parameterName, Code value, boolean force) throws PssInternalException {
        Parameter parameter = new Parameter(parameterName, value);
        this.setDefaultValue(parameter, force);
    }

    public void setDefaultValue(String parameterName, String value, boolean force) throws PssInternalException {
        Parameter parameter = new Parameter(parameterName, value);
        this.setDefaultValue(parameter, force);
    }

    public void setDefaultValue(String parameterName, Integer value, boolean force) throws PssInternalException {
        // The Integer is unboxed here, so it must not be null.
        Parameter parameter = new Parameter(parameterName, value.intValue());
        this.setDefaultValue(parameter, force);
    }

    public void setDefaultValue(String parameterName, boolean value, boolean force) throws PssInternalException {
        Parameter parameter = new Parameter(parameterName, value);
        this.setDefaultValue(parameter, force);
    }

    public void setDefaultValue(Parameter parameter) throws PssInternalException {
        this.setDefaultValue(parameter, false);
    }

    public void setDefaultValue(Parameter parameter, boolean force) throws PssInternalException {
        // A user's explicit choice wins over a program default unless force is set; the blocked
        // value is only logged.
        if (!force && this.m_userExplicitChanged.contains(parameter.getName())) {
            SetupLogger.getLogger().finer("default parameter set blocked: " + parameter);
            return;
        }
        SetupLogger.getLogger().finer("setting default parameter: " + parameter);
        this.m_parameters.setParameter(parameter);
    }

    public void setParametersFromUser(Parameters parameters, boolean setAsChanged) throws PssInternalException {
        this.setParametersFromUser(parameters, setAsChanged, false);
    }

    public void setParametersFromUser(Parameters parameters, boolean setAsChanged, boolean changeOnSimulation) throws PssInternalException {
        SetupLogger.getLogger().fine("set parameters from user:\n" + parameters);
        for (Parameter parameter : parameters.getParameters().values()) {
            // With setAsChanged, a name already marked changed keeps its current value, unless
            // changeOnSimulation allows the overwrite.
            if (setAsChanged && this.isChanged(parameter.getName()) && !changeOnSimulation) {
                SetupLogger.getLogger().fine("not resetting since parameter is already changed: " + parameter);
                continue;
            }
            String currentValue = this.m_parameters.getParameterValue(parameter.getName(), false);
            // Reads as setAsChanged || (held value exists && differs). Example: held "5", incoming
            // "7", setAsChanged false: the name goes into both sets and 7 is stored; with no held
            // value the parameter is stored but not marked.
            if (setAsChanged || currentValue != null && !parameter.getValue().equals(currentValue)) {
                SetupLogger.getLogger().fine("parameter changed by user: " + parameter);
                this.m_userExplicitChanged.add(parameter.getName());
                if (!setAsChanged) {
                    this.m_userExplicitChangedForSummary.add(parameter.getName());
                }
            }
            // Stored whether or not the name was marked changed.
            this.m_parameters.setParameter(parameter);
        }
    }

    public void applyDefaultsToParameters(Parameters parameters) throws PssInternalException {
        SetupLogger.getLogger().fine("applying defaults to parameters:\n" + this.m_parameters);
        for (Parameter parameter : this.m_parameters.getParameters().values()) {
            // Same-named parameters in the target are replaced by the defaults' values.
            parameters.setParameter(parameter);
        }
    }

    public boolean isChanged(String parameterName) throws PssInternalException {
        return this.m_userExplicitChanged.contains(parameterName);
    }

    public boolean isChangedForSummary(String parameterName) throws PssInternalException {
        return this.m_userExplicitChangedForSummary.contains(parameterName);
    }

    public void setExplicitChanged(String parameterName) {
        this.m_userExplicitChanged.add(parameterName);
        this.m_userExplicitChangedForSummary.add(parameterName);
    }

    public String toString() {
        // super.toString gives the object identity, which tells clones apart in the logs.
        return "default parameters id(" + super.toString() + "):\n" + this.m_parameters.toString() + "\nchanged parameters: " + this.m_userExplicitChanged;
    }
}
