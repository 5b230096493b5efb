package com.sydalia.infra.setup.core.parallel;

import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.LinkedList;

/**
 * Tracks one setup session by id: its client machine, latest action, last activity time and the
 * setup processes it has registered.
 */
public class ParallelSession {

    private String m_sessionId;
    private String m_clientMachine;

    private ParallelAction m_action;

    private long m_lastActiveTime;

    private LinkedList<ParallelInformation> m_processes = new LinkedList<ParallelInformation>();

    /**
     * Id and machine are fixed here, then update registers the first action and process through
     * the same-session path.
     */
    public ParallelSession(ParallelRequest request) throws PssInternalException {
        m_sessionId = request.getSessionId();
        m_clientMachine = request.getClientMachine();

        update(request);
    }

    /**
     * Returns true only when the request belongs to this session; a request from another session
     * returns false after any collision check.
     */
    public boolean update(ParallelRequest newRequest) throws PssInternalException {
        // handle only the inputted request if it is the same session
        if (updateIdentical(newRequest)) {
            return true;
        }

        // do not handle parallel during action-items
        if (ParallelAction.ACTION_ITEMS.equals(m_action)) {
            return false;
        }

        // An ended or idle session is not checked against other sessions' requests.
        if (isExpired(false)) {
            return false;
        }

        // check parallel collisions
        if (SetupRegistrySettings.getInstance().getSettingBoolean("parallel-check")) {
            // A collision is reported by checkCollision throwing, which stops the loop and
            // propagates to the caller.
            for (ParallelInformation existing : m_processes) {
                existing.checkCollision(newRequest, this);
            }
        }

        return false;
    }

    /**
     * Same session: refresh action, activity time and matching processes, or register a new
     * process.
     */
    private boolean updateIdentical(ParallelRequest request) throws PssInternalException {
        if (!m_sessionId.equals(request.getSessionId())) {
            return false;
        }

        // update the statuses of the session and registered processes
        if (request.getAction() != null) {
            // Once ACTION_ITEMS or SESSION_END is set, later actions never replace it.
            if (isUpdateAction()) {
                m_action = request.getAction();
            }
        }

        m_lastActiveTime = System.currentTimeMillis();

        boolean match = false;
        // Every matching process is updated, not just the first one found.
        for (ParallelInformation existing : m_processes) {
            // the same process? update it
            if (existing.match(request)) {
                existing.updateFromRequest(request);
                match = true;
            }
        }

        // register the process if the request contains a setup process
        if (!match && request.getSetupProcess() != null) {
            m_processes.add(new ParallelInformation(request));
        }

        return true;
    }

    private boolean isUpdateAction() {
        // no action is set, allow this action
        if (m_action == null) {
            return true;
        }

        // when processing action items or when ending then don't update the action
        if (m_action.equals(ParallelAction.ACTION_ITEMS)) {
            return false;
        }
        if (m_action.equals(ParallelAction.SESSION_END)) {
            return false;
        }

        return true;
    }

    /**
     * With forRemove true only the idle timeout counts, so a session that has ended but is still
     * within its TTL stays in the list.
     */
    public boolean isExpired(boolean forRemove) throws PssInternalException {
        long ttl;

        // Sessions whose id starts with "CLI" end on SETUP_END and use the CLI timeout; all others
        // end on SESSION_END and use the GUI timeout.
        if (m_sessionId.startsWith("CLI")) {
            if (!forRemove) {
                if (ParallelAction.SETUP_END.equals(m_action)) {
                    return true;
                }
            }

            // CLI session is expired if the session was not active within the configured time
            ttl = SetupRegistrySettings.getInstance().getSettingLong("parallel-ttl-cli");

            // Timeout is in milliseconds, e.g. a TTL of 60000 expires a session idle for 60001 ms.
            if (System.currentTimeMillis() - m_lastActiveTime > ttl) {
                return true;
            }
        } else {
            if (!forRemove) {
                if (ParallelAction.SESSION_END.equals(m_action)) {
                    return true;
                }
            }

            // GUI session is expired if the session was not active within the configured time
            ttl = SetupRegistrySettings.getInstance().getSettingLong("parallel-ttl-gui");

            if (System.currentTimeMillis() - m_lastActiveTime > ttl) {
                return true;
            }
        }

        return false;
    }

    public String getClientMachine() {
        return m_clientMachine;
    }

    public String toString() {
        String result = new StringBuffer().append("session(").append(m_sessionId).append(") client machine(")
                .append(m_clientMachine).append(") action(").append(m_action).append(") last active(")
                .append(new EnhancedTime(m_lastActiveTime).getTimeForTextMessage(true)).append(")\n")
                .toString();
        for (ParallelInformation information : m_processes) {
            result = new StringBuffer().append(result).append("information\n").append(information).append("\n")
                    .toString();
        }

        return result;
    }

    public String getSessionId() {
        return m_sessionId;
    }
}
