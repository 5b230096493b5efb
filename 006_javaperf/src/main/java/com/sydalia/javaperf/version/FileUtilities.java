package com.sydalia.javaperf.version;

/**
 * File operations whose implementation is loaded at runtime through FileUtilitiesHelper.
 */
public interface FileUtilities {
	/**
	 * System property name for file test mode.
	 */
	public final static String FILE_TEST_PROPERTY = "indepth.j2ee.file.test";
	public final static String J2EE_RELATIVE_PATH = "products/j2ee";
	public final static String I3_ROOT_FOLDER = "I3_ROOT_FOLDER";

	public boolean isTestMode();

	public void setTestMode(boolean enableTestMode);
	
	public String getIndepthJ2EEHome(String i3RootFolderPath);
	
	public String getI3Home();
	
	/**
	 * Copies a file on the local machine. Callers such as UpgradeUtilities pass empty strings for
	 * username and password.
	 */
	public void copyLocalFile(String source, String destination, String username, String password) throws Exception;
	
	/**
	 * Copies a file from a remote server.
	 * 
	 * @param httpRequestScheme Probably 'http' or 'https'
	 * @param host The remote server to copy from
	 * @param port The port of the remote server
	 * 
	 */
	public void copyFile(String httpRequestScheme,String host,String source,int port,
			String destination,String relativeAccessURL) throws Exception;
	
	
	/**
	 * Size of a file on a remote host, reached through host, port and relativeAccessURL.
	 */
	public long getFileSize(String host,String fileThere,int port,String relativeAccessURL) throws Exception;
	
	/**
	 * extract out the file name of a file/path passed in.
	 * @param localPath reference to the file/path to deconstruct.
	 * @return the file portion of the passed in arg.
	 */
	public String getFileNameWithoutPath(String localPath);
	
	/**
	 * Returns the directory part of the given file path.
	 */
	public String getPath(String file);
	
	/**
	 * Appends a path separator to the given path if one is missing.  If the given
	 * path has a path separator at the end of the path, then this method simply returns
	 * the originally given path.
	 * @param path The path for which we want to append a path separator if missing
	 * @return Returns the originally given path, with a path separator at the end
	 * of the given path if arg was missing one.
	 */
	public String appendPathSeparator(String path);

	/**
	 * Moves a file to local backup file. Local.
	 * 
	 * @param sourceFileName
	 *            Fully qualified name of the source file.
	 * @param destFileName
	 *            Fully qualified name of the dest.
	 * @param backupFileSufix
	 *            sufix for the name of the backup file.
	 * @throws Exception
	 *             if the file move is unsuccessful for any reason.
	 */
	public void moveLocalFile(String sourceFileName, String destFileName, String backupFileSufix)
			throws Exception;
	
	/**
	 * Deletes a directory, a file, or the files matching a wildcard,
	 * i.e. "*.sql" or "query_result_*".
	 * 
	 * @param name A string representing a directory name, a file name, or
	 * a file name wildcard
	 * @param recursive whether directory contents are deleted recursively
	 * @throws Exception if any failure deleting any of the files specified
	 */
	public void delete(String name, boolean recursive) throws Exception;
}
