package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * One type of loaded files: the folder they arrive in and the extensions of its signal (tok),
 * data and state files, and of the files kept after an error or a load.
 */
public class FileExtensions
{
	public String dirPath;
	public String errorDirPath;
	public String sigFileExt;
	public String dataFileExt;
	public String stateFileExt;
	public String errorFileExt;
	public String oldFileExt;

	public FileExtensions(Conf fileTypeConf)
	{
		// dir-path has no default. The others fall back to the defaults below, and the error and
		// old extensions default without a leading dot.
		dirPath = fileTypeConf.getString("dir-path");
		errorDirPath = fileTypeConf.getString("error-dir-path", null);
		sigFileExt = fileTypeConf.getString("sig-file-ext", ".tok");
		dataFileExt = fileTypeConf.getString("data-file-ext", ".xml");
		stateFileExt = fileTypeConf.getString("state-file-ext", ".state");
		errorFileExt = fileTypeConf.getString("error-file-ext", "err");
		oldFileExt = fileTypeConf.getString("old-file-ext", "old");
	}
}
