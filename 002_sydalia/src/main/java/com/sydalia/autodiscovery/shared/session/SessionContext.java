package com.sydalia.autodiscovery.shared.session;

import java.util.List;

/**
 * This class holds all the actual settings for the session
 * so the session object can get all the information of the session.
 * e.g: rows/cols , terminal type, prompts used and so on.
 * It is to be used by a single session only.
 * @see Session
 *
 */
public class SessionContext {
	private String m_sh = null;
	private String m_terminalOptions = null;
	private String m_primaryPrompt = null;
	private String m_secondaryPrompt;
	private List<String> m_postLoginCommandsList = null;
	
	
	/**
	 * Initialize the prompts.
	 * @param sessionConfig
	 */
	protected SessionContext(SessionConfig sessionConfig) {
		m_primaryPrompt = sessionConfig.getPrimaryPrompt();
		m_secondaryPrompt = sessionConfig.getSecondaryPrompt();
		// The list is stored as the config returns it. This class makes no copy.
		m_postLoginCommandsList = sessionConfig.getPostLoginCommands();
	}
	
	/**
	 * Print session context settings.
	 * Can be used to print in debug log for debugging purposes.
	 */
	public String toString() {
		StringBuffer reply = new StringBuffer();
		
		reply.append("\n  Session Context:");
		// Shell, terminal options and primary prompt are printed only when set. The secondary
		// prompt is always printed, as "null" when unset.
		if(m_sh != null) {
			reply.append(new StringBuffer().append("Shell:").append(m_sh).toString());
		}
		if(m_terminalOptions != null) {
			reply.append(new StringBuffer().append("||Terminal options:").append(m_terminalOptions).toString());
		}
		if(m_primaryPrompt != null) {
			reply.append(new StringBuffer().append("||Primary Prompt:").append(m_primaryPrompt).toString());
		}
		reply.append(new StringBuffer().append("||Secondary Prompt:").append(m_secondaryPrompt).toString());
		if(m_postLoginCommandsList!=null) {
			for(int i=0;i<m_postLoginCommandsList.size();i++) {
				reply.append(new StringBuffer().append("||Post login command:").append(m_postLoginCommandsList.get(i)).toString());
			}
		}
		return reply.toString();
	}
	
	public String getPrimaryPrompt() {
		return m_primaryPrompt;
	}
	public void setPrimaryPrompt(String primaryPrompt) {
		this.m_primaryPrompt = primaryPrompt;
	}
	public String getSecondaryPrompt() {
		return m_secondaryPrompt;
	}
	public void setSecondaryPrompt(String secondaryPrompt) {
		this.m_secondaryPrompt = secondaryPrompt;
	}
	public String getSh() {
		return m_sh;
	}
	public void setSh(String sh) {
		this.m_sh = sh;
	}

	public String getTerminalOptions() {
		return m_terminalOptions;
	}

	public void setTerminalOptions(String terminalOptions) {
		this.m_terminalOptions = terminalOptions;
	}
	/**
	 * @return the m_postLoginCommands
	 */
	public List<String> getPostLoginCommandsList() {
		return m_postLoginCommandsList;
	}

}
