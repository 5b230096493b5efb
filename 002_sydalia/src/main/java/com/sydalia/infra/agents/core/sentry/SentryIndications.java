/*
 * Deletes the files in ./infra/sentry/agents on the given server through a FilesHandler bound to
 * that server. Files whose name starts with "IN_" or contains ".." are kept. Each path is
 * normalized through EnhancedFile before it is deleted, and a failed delete is logged and skipped
 * so the remaining files are still processed.
 */
package com.sydalia.infra.agents.core.sentry;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;

/**
 * Handle remove of sentry indications
 *
 */

public class SentryIndications {
	public static void remove(DbServer server) throws PssInternalException {
		FilesHandler fileHandler = new FilesHandler(server);
		for (FileInfo fi : fileHandler.listFiles("./infra/sentry/agents").getMapFiles().values()) {
			// don't remove the Agents...IN file
			if (fi.getName().startsWith("IN_")) {
				continue;
			}
			// don't remove files whose name contains ".."
			if (fi.getName().contains("..")) {
				continue;
			}
			String filename = "./infra/sentry/agents/" + fi.getName();
			filename = new EnhancedFile(filename).getStandardName(false, false);
			try {
				fileHandler.deleteFile(filename);
			} catch(Exception e) {
				// Only the path and the server name go into the log entry; the caught exception
				// itself is dropped.
				AgentsLogger.getLogger().config("1000040", "cannot delete file, ignoring", new Object[] {filename, server.getName()});
			}			
		}
	}
}
