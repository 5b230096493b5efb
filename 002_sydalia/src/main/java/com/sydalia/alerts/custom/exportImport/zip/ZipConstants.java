/*
 * Holds the shared zip file name and two relative folder paths, built with the platform separator.
 */
package com.sydalia.alerts.custom.exportImport.zip;

import java.io.File;

public class ZipConstants
{
	public static final String	USER_PROGRAMS_ZIP_FILE_NAME	= "userprograms.zip";

	/**
	 * On Unix this yields ./products/pulse/userprograms, a path relative to the working directory.
	 */
	public static final String	USER_PROGRAMS_FOLDER_PATH		= new StringBuffer().append(".").append(File.separator)
																	.append("products").append(File.separator).append("pulse").append(File.separator)
																	.append("userprograms").toString();

	public static final String	TEMP_FOLDER_PATH					= new StringBuffer()
																	.append(".").append(File.separator).append("temp")
																	.toString();


}
