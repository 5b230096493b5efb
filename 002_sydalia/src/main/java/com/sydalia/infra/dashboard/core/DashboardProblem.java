/*
 * Holds the fixed problems that dashboard items report, each with a text and an ok flag.
 * DashboardItemBase.getStatus returns OK when isOk is true; otherwise it takes the status from the
 * item's criticality. Its getParameters puts getText into the problem parameter. Only the private
 * constructor can set the flag, so a problem made outside this class through the public
 * constructor is never ok.
 */
package com.sydalia.infra.dashboard.core;

/**
 * What a dashboard item reports: a text for the GUI, and whether the component is fine.
 */
public class DashboardProblem {
	/**
	 * This constant and three others built with true (LICENSE_OK, LICENSE_LIMIT_OK and
	 * LICENSE_LIMIT_CPU_OK) are the only ok ones. Every other constant sends
	 * DashboardItemBase.getStatus to the criticality's status.
	 */
	public static final DashboardProblem COMPONENT_OK = new DashboardProblem("OK", true);
	public static final DashboardProblem AGENT_STOPPED = new DashboardProblem("The agent is stopped");
	public static final DashboardProblem AGENT_FAULT = new DashboardProblem("The agent is in fault");
	public static final DashboardProblem AGENT_BROKEN = new DashboardProblem("The agent is broken");
	public static final DashboardProblem AGENT_UNKNOWN = new DashboardProblem("The agent status is unknown");
	public static final DashboardProblem AGENT_BLOCKING_ACTION_ITEM = new DashboardProblem("A blocking action item is pending for the agent");
	public static final DashboardProblem DEPENDS_BA_FAULT = new DashboardProblem("The BA agent of the server is in fault");
	public static final DashboardProblem DEPENDS_BA_BROKEN = new DashboardProblem("The BA agent of the server is broken");
	public static final DashboardProblem DEPENDS_BA_UNKNOWN = new DashboardProblem("The BA agent status of the server is unknown");
	public static final DashboardProblem DEPENDS_BA_STOPPED = new DashboardProblem("The BA agent of the server is stopped");
	public static final DashboardProblem PW_FOCAL_STOPPED = new DashboardProblem("The PW focal point is stopped");
	public static final DashboardProblem BA_STOPPED = new DashboardProblem("The BA agent is stopped");
	public static final DashboardProblem I3_FOCAL_STOPPED = new DashboardProblem("The infrastructure focal point is stopped");
	public static final DashboardProblem IVP_ERRORS = new DashboardProblem("The IVP reported errors");
	public static final DashboardProblem PROCESS_PW_DOWN = new DashboardProblem("The PW agent is down");
	public static final DashboardProblem PROCESS_FAILED = new DashboardProblem("The process failed");
	public static final DashboardProblem PROCESS_NO_LOAD = new DashboardProblem("The process loaded no data");
	public static final DashboardProblem ACTION_ITEM_PENDING = new DashboardProblem("The action item is pending");
	public static final DashboardProblem LICENSE_OK = new DashboardProblem("The license is valid", true);
	public static final DashboardProblem LICENSE_EXPIRED = new DashboardProblem("The license expired");
	public static final DashboardProblem LICENSE_NOT_LICENSED = new DashboardProblem("The component is not licensed");
	public static final DashboardProblem LICENSE_ABOUT_TO_EXPIRE = new DashboardProblem("The license is about to expire");
	public static final DashboardProblem LICENSE_LIMIT_OK = new DashboardProblem("The license limit is kept", true);
	public static final DashboardProblem LICENSE_LIMIT_EXCEEDED = new DashboardProblem("The license limit is exceeded");
	public static final DashboardProblem LICENSE_LIMIT_CPU_OK = new DashboardProblem("The CPU license limit is kept", true);
	public static final DashboardProblem LICENSE_LIMIT_CPU_EXCEEDED = new DashboardProblem("The CPU license limit is exceeded");

	/**
	 * getText and toString both return this text unchanged, so it reaches the GUI exactly as
	 * written here.
	 */
	private String m_text;
	private boolean m_ok;

	/**
	 * Lets code outside this class make a problem, which is always reported as not ok.
	 */
	public DashboardProblem(String text) {
		this(text, false);
	}

	private DashboardProblem(String text, boolean ok) {
		m_text = text;
		m_ok = ok;
	}

	public String getText() {
		return m_text;
	}

	/**
	 * When this is true, the item's status is OK whatever its criticality, even IGNORE or the
	 * default.
	 */
	public boolean isOk() {
		return m_ok;
	}

	public String toString() {
		return m_text;
	}
}
