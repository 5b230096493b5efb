package com.sydalia.infra.setup.core.scripts;

import com.sydalia.shared.util.setup.ScriptOutputHandler;

import java.util.LinkedList;

/**
 * script hangler that instead creating xml, keep the text data in list let adding to other list so don't have to parse the xml again.
 *
 */
public class ScriptOutputHandlerToList extends ScriptOutputHandler {

	private LinkedList<String> m_list ;

	public ScriptOutputHandlerToList() {
		super();
		m_list = new LinkedList<String>();
	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.setup.ScriptOutputHandler#writeLine(java.lang.String)
	 */
	protected void writeLine(String line) {
		m_list.addLast(line) ;
	}
	
	/**
	 * @param resultList
	 */
	public void addResult( LinkedList<String> resultList ) {
		// Moves the collected lines onto the end of the given list and starts a new one, so each
		// line is handed over only once.
		resultList.addAll(m_list);
		m_list = new LinkedList<String>();
	}

}
