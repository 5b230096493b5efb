/*
 * Collects disk space totals per server from reportRequired, and in DISK_SPACE mode only compares
 * a server's total with that server's free bytes, throwing an error that names the server and the
 * free and required sizes.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.ui.UiByteSize;

import java.util.HashMap;

/**
 * Accumulates the disk space required per server and checks it against the free space on that server.
 */
public class ServersDiskSpace {
	
	public static final int ERROR_SPACE = 21326;

	private HashMap<DbServer, Long> m_requirements;

	public ServersDiskSpace() {
		m_requirements = new HashMap<DbServer, Long>();
	}

	/**
	 * Synchronized together with reportRequired, since parallel server installers reach one
	 * instance through their shared parameters. A missing or zero total skips the check. Example:
	 * reports of 100 and 250 bytes give 350, so 300 free bytes fails and 350 passes.
	 */
	public synchronized void check(UpdatesApplyParameters parameters, DbServer server) throws PssInternalException {
		if (!parameters.getMode().equals(UpdateClassMode.DISK_SPACE))
			return;

		Long required = m_requirements.get(server);
		if ((required == null) || (required == 0)) {
			return;
		}

		FilesHandler handler = new FilesHandler(server);
		// Free space is measured for the "." path on that server.
		long free = handler.freeSpaceBytes(".");

		if (free >= required) {
			return;
		}

		InfraException infraException = new InfraException(ERROR_SPACE, "disk space problem");
		infraException.setParameter("server", server.getName());
		infraException.setParameter("free", UiByteSize.getText(free));
		infraException.setParameter("required", UiByteSize.getText(required));
		throw infraException;
	}

	/**
	 * The first report for a server starts from zero; each later report adds to the stored sum.
	 */
	public synchronized void reportRequired(DbServer server, long required) throws PssInternalException {
		Long current = m_requirements.get(server);
		if (current == null) {
			current = Long.valueOf(0);
		}

		current += required;
		m_requirements.put(server, current);
	}
}
