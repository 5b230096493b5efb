/*
 * Base of one setup step whose mode decides which hook runs; the mode comes from the setup process
 * and a subclass may replace it. prepare adds the step's time estimate for that mode to the
 * process's required progress. invoke marks the step started and calls doInstall or doEdit, or
 * doUninstall and doDelete, and rollback does work only after invoke. Steps are ordered by a
 * priority that can be overridden and is reversed for uninstall.
 */
package com.sydalia.infra.setup.core.installers;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class InstallerProcess
        implements Comparable<InstallerProcess> {

    private SetupProcess m_process; // setup process the installer belongs to
    /**
     * Zero until prepare runs; toString shows it as the expected progress.
     */
    private int m_time;
    private SetupMode m_mode;
    /**
     * When set, it is returned as it is, without the reversal that uninstall applies to
     * getPriority.
     */
    private InstallerPriority m_overridenPriority = null; 

    /**
     * Set before the worker runs, so an invoke that fails still counts as started and rollback
     * will run.
     */
    private boolean m_started = false;

    protected abstract int getTimeEstimationInstall() throws PssInternalException;
    protected abstract int getTimeEstimationUninstall() throws PssInternalException;
    protected abstract int getTimeEstimationEdit() throws PssInternalException;
    
    /**
     * get priority of installed/uninstalled. 
     * 
     * @return
     * @throws PssInternalException
     */
    protected abstract InstallerPriority getPriority() throws PssInternalException;

    protected abstract void doInstall() throws PssInternalException;
    protected abstract void doEdit() throws PssInternalException;
    protected abstract void doUninstall() throws PssInternalException;
    protected abstract void doDelete() throws PssInternalException;

    protected void rollbackWorker() throws PssInternalException {
        // by default, rollback does nothing. need to overwrite the
        // method if there is rollback operation to do.
    }
    
    
    /**
     * constructor
     * 
     * @param process
     * @throws PssInternalException
     */
    public InstallerProcess(SetupProcess process) throws PssInternalException {
        super();
        m_process = process;

        if (m_process == null)
            throw new InfraException(
                    null,
                    "wrong usage of setup installer. process must not be null");
        
        // The process must be non-null here; subclasses may call setMode again afterwards to
        // replace this mode.
        setMode(m_process.getMode());
        
    }

    protected void setMode(SetupMode mode) {
        m_mode = mode;
    }
    
    /**
     * override default priority.
     * @param priority
     */
    public void setOverridePriority(InstallerPriority priority) {
        m_overridenPriority = priority;
    }
    
    /**
     * get priority calculation according to mode
     * @return the priority, or null if it cannot be calculated
     */
    private InstallerPriority getPriorityByModeSafe() { 
        // A failing getPriority gives null here instead of an exception, which toString and
        // compareTo use.
        try {
            return getPriorityByMode();
        } catch (PssInternalException e) {
            return null;
        }
    }
    
    /**
     * get priority. reverse the designated priority in case of uninstall mode.
     * @return
     * @throws PssInternalException
     */
    private InstallerPriority getPriorityByMode() 
    throws PssInternalException {
        if (m_overridenPriority != null) {
            return m_overridenPriority;
        }
        
        InstallerPriority priority = getPriority();
        
        // Reversing lets an uninstall run its steps in the opposite order to an install.
        if (m_mode instanceof SetupModeUninstall) {
            return priority.reverse();
        } else {
            return priority;
        }
    }

    public int compareTo(final InstallerProcess o) {
        // Installers sorts with this, so steps run in order of their mode-adjusted priority.
        return getPriorityByModeSafe().compareTo(o.getPriorityByModeSafe());
    }

    protected SetupProcess getSetupProcess() {
        return m_process;
    }

    protected Parameters getParameters() throws PssInternalException {
        return m_process.getParameters();
    }

    public void prepare() throws PssInternalException {
        // Any Throwable, runtime errors included, is wrapped with this installer's description.
        try {
            prepareWorker();
        } catch (Throwable e) {
            throw new InfraException(
                    e,
                    "error in prepare " + toString());
        }
    }

    private void prepareWorker() throws PssInternalException {

        // Reset so that a repeated prepare does not add to an earlier estimate.
        m_time = 0;

        // progress required is calculated in the prepare stage. 
        if (m_mode instanceof SetupModeUninstall) {
            m_time += getTimeEstimationUninstall();
        } else {
            // Install and edit are tested separately, so a mode that is both sums both estimates.
            if (m_mode instanceof SetupModeInstall) {
                m_time += getTimeEstimationInstall();
            }
            if (m_mode instanceof SetupModeEdit) {
                m_time += getTimeEstimationEdit();
            }
        }

        // Reports this installer's estimate to the process as required progress.
        m_process.progressAddRequired(m_time, null, null, 0L);
    }

    public String toString() {
        return "installer priority (" + getPriorityByModeSafe() + ") class (" + getClass() + ") expected progress (" + m_time + ")";
    }

    public void invoke() throws PssInternalException {
        // Set before the worker so rollback applies even if the worker throws.
        m_started = true;
        try {
            invokeWorker();
        } catch (PssInternalException e) {
            throw new InfraException(e, 
                    "error in invoke " + toString());
        }
    }

    /**
     * rollback the installer, only if it has been invoked
     * @throws PssInternalException
     */
    public final void rollback() throws PssInternalException {
        // process has not been started. only invoking the worker if real work has happened.
        if (!m_started) {
            return;
        }
        
        rollbackWorker();
    }
    
    private void invokeWorker() throws PssInternalException {
        String message = toString();
        message += " startup progress: " + m_process.progressGet();
        SetupLogger.trace(message);

        if (m_mode instanceof SetupModeUninstall) {
            // Defaults are false and true, so by default an uninstall runs doUninstall and then
            // doDelete; with show-historical-data true and uninstall-run-scripts false, neither
            // runs.
            boolean showHistoricalData = 
                getParameters().getParameterValueAsBooleanWithDefault("show-historical-data", false);
            boolean runUninstallScript = 
                    getParameters().getParameterValueAsBooleanWithDefault("uninstall-run-scripts", true);
            
            if (runUninstallScript) {
                doUninstall();
            }
            
            // keep the data when historical data should be shown
            if (!showHistoricalData) {
                doDelete();
            }
        } else {
            // A mode that is neither install nor edit does nothing here.
            if (m_mode instanceof SetupModeInstall) {
                doInstall();
            } else if (m_mode instanceof SetupModeEdit) {
                doEdit();
            }
        }
    }
}
