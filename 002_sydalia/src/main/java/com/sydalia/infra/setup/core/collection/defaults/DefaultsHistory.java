/*
 * Keeps, for each setup process, a stack of Defaults snapshots so that changes made inside a popup
 * can be kept on OK or dropped on cancel. All histories live in one session-wide table keyed by
 * process name. load fetches or creates one history, updateDefaults applies a request's popup
 * action to every history, and getDefault returns the top of the stack.
 */
package com.sydalia.infra.setup.core.collection.defaults;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import java.util.Hashtable;
import java.util.Stack;

import org.jdom.Element;

public class DefaultsHistory {
    /**
     * One level per open popup; the top is the level being edited, and the bottom level is created
     * lazily by getDefault.
     */
    private Stack<Defaults> m_defaults = new Stack<Defaults>();
    /**
     * Current top of the stack, which popup handling clones or restores.
     */
    private Defaults m_default;

    public static DefaultsHistory load(GuiApiProgress guiApi, SetupProcess process) throws PssInternalException {
        Hashtable<String, DefaultsHistory> all = DefaultsHistory.getAllProcesses(guiApi, false);
        DefaultsHistory history = all.get(process.getName());
        if (history == null) {
            history = new DefaultsHistory();
            all.put(process.getName(), history);
        }
        return history;
    }

    private static Hashtable<String, DefaultsHistory> getAllProcesses(GuiApiProgress guiApi, boolean resetSession) throws PssInternalException {
        Hashtable<String, DefaultsHistory> all = (Hashtable<String, DefaultsHistory>)guiApi.getSessionObject(DefaultsHistory.class, false);
        // resetSession replaces the table with an empty one, dropping every process's history.
        if (all == null || resetSession) {
            all = new Hashtable<String, DefaultsHistory>();
            guiApi.setSessionObject(DefaultsHistory.class.getName(), all);
        }
        return all;
    }

    private void handlePopup(Element request, boolean beforeCollection) throws PssInternalException {
        String popup = request.getChildText("popup");
        if (popup == null) {
            return;
        }
        SetupLogger.getLogger().fine("before collection (" + beforeCollection + ") defaults before popup (" + popup + "): " + this.m_default);
        if (popup.equalsIgnoreCase("open")) {
            if (beforeCollection) {
                // Opening a popup works on a deep copy, so the outer level stays as it was in case
                // of cancel.
                this.m_default = this.m_default.deepClone();
                this.m_defaults.push(this.m_default);
            }
        } else if (popup.equalsIgnoreCase("ok")) {
            if (!beforeCollection) {
                // Example: stack [A, A'] with current A'; both are popped and A' is pushed, giving
                // [A'], so the popup's edits replace the outer level.
                this.m_defaults.pop();
                this.m_defaults.pop();
                this.m_defaults.push(this.m_default);
            }
        } else {
            if (!popup.equalsIgnoreCase("cancel")) {
                throw new InfraException(null, "invalid value (" + popup + ") for popup element");
            }
            if (beforeCollection) {
                // Cancel drops the popup copy and makes the level beneath current again, before
                // collection runs on it.
                this.m_defaults.pop();
                this.m_default = this.m_defaults.peek();
            }
        }
        SetupLogger.getLogger().fine("before collection (" + beforeCollection + ")defaults after popup (" + popup + "): " + this.m_default);
    }

    public static void updateDefaults(GuiApiProgress guiApi, Element request, boolean beforeCollection, boolean resetSession) throws PssInternalException {
        Hashtable<String, DefaultsHistory> all = DefaultsHistory.getAllProcesses(guiApi, resetSession);
        // Each history gets the same action, so one popup step affects all processes in the
        // session.
        for (DefaultsHistory history : all.values()) {
            history.handlePopup(request, beforeCollection);
        }
    }

    public Defaults getDefault() {
        if (this.m_defaults.isEmpty()) {
            this.m_default = new Defaults();
            this.m_defaults.push(this.m_default);
        } else {
            this.m_default = this.m_defaults.peek();
        }
        return this.m_default;
    }
}
