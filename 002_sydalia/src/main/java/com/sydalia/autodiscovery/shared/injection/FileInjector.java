package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;

/**
 * Copies files from this machine to a folder on the session's host, by one transfer method
 * (FTP, SCP, SFTP, line by line through the shell, ...).
 */
public interface FileInjector
{
	public void connectAndLogin(String hostName, String userName, String password) throws SessionException, CopyFileException;

	public boolean isValid() throws SessionException;

	public void injectFile(String sourceFile, String targetDir, boolean isAscii, long timeout) throws SessionException, CopyFileException, TimeoutException;

	public void injectFiles(String[] sourceFiles, String targetDir, boolean isAscii, long timeout) throws SessionException, CopyFileException, TimeoutException;

	public String getInjectorNiceName();

	public void close() throws SessionException;
}
