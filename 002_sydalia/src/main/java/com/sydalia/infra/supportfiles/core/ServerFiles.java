/*
 * Loads and holds the set of all file paths on one server, listed from "." with the flag true
 * through FilesHandler. getFiles returns null until load has succeeded.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;

import java.util.HashSet;

public class ServerFiles {

	private Server m_server;
	private HashSet<String> m_files;

	public ServerFiles(Server server) {
		m_server = server;
	}

	public void load() throws PssInternalException {

		try {

			SupportLogger.fine("getting all server files list");

			m_files = new FilesHandler(m_server.getDbServer()).getAllFilesList(".", true);

			SupportLogger.fine("got all server files list");

		} catch (InfraException e) {
			// Wraps the failure with the server name so the message shows which server's list
			// could not be read.
			throw new InfraException(e, "cannot get file list from server (" +
			                                            m_server.getDbServer().getName() + ")");
		}

	}

	public HashSet<String> getFiles() {
		return m_files;
	}

}
