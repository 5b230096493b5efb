package com.sydalia.shared.util.controller.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What a rule found: whether it passed, whether that changed since the last run, the message
 * that reports it, the values its verifiers recorded by name, and the exceptions they met.
 */
public class RuleStatus extends HashMap<String, Object> {
	/**
	 * HashMap's equals and hashCode ignore these fields, so two statuses with the same entries
	 * compare equal whatever they found.
	 */
	private boolean m_pass;
	private boolean m_changed;
	private String m_messageId;
	private List<Throwable> m_exceptions = new ArrayList<Throwable>();

	public boolean isPass() {
		return m_pass;
	}

	public void setPass(boolean pass) {
		m_pass = pass;
	}

	public boolean isChanged() {
		return m_changed;
	}

	public void setChanged(boolean changed) {
		m_changed = changed;
	}

	public String getMessageId() {
		return m_messageId;
	}

	public void setMessageId(String messageId) {
		m_messageId = messageId;
	}

	public void addException(Throwable exception) {
		m_exceptions.add(exception);
	}

	public List<Throwable> getAllExceptions() {
		// Returns the list itself, so changes made through it change this status.
		return m_exceptions;
	}
}
