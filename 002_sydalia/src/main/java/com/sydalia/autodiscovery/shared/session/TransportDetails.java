/*
 * Holds what is known about the transfer path of one session: the session and file injector names,
 * whether uudecode is present (unknown until tested) and whether unzip is present. Every field is
 * a plain get/set value, and toString prints them one per line.
 */
package com.sydalia.autodiscovery.shared.session;

public class TransportDetails {

	private String m_session;
	private String m_fileInjector;
	//3 states:
	// 1. true - uudecode exists. 
	// 2. false - uudecode does not exist
	// 3. null - still did not test
	private Boolean m_uuDecodeExists = null; 

	// true if unzip exists on the system
	private boolean m_unzipExists = false;

	public TransportDetails(String session){
		m_session = session;
	}

	public TransportDetails(String session,String injector){
		m_fileInjector = injector;
		m_session = session;
	}

	public String getFileInjector() {
		return m_fileInjector;
	}

	public void setFileInjector(String injector) {
		m_fileInjector = injector;
	}

	public String getSession() {
		return m_session;
	}

	public void setSession(String session) {
		m_session = session;
	}

	/**
	 * Returns null until setUudecodeExists is called, so a caller must check for null before
	 * unboxing.
	 */
	public Boolean getUudecodeExists() {
		return m_uuDecodeExists;
	}

	public void setUudecodeExists(Boolean b) {
		m_uuDecodeExists = b;
	}

	public boolean getUnzipExists() {
		return m_unzipExists;
	}

	public void setUnzipExists(boolean unzipExists) {
		m_unzipExists = unzipExists;
	}

	public String toString(){
		return "Session: "+m_session+"\nFile Injector: "+m_fileInjector+"\nUUDecode exists: "+m_uuDecodeExists+"\nUnzip exists: "+m_unzipExists;
	}

}
