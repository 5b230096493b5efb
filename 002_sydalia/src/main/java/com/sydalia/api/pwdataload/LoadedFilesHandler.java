/*
 * Disposes of the files of one loaded data set: a signature file named by the caller, plus data
 * and state files found by swapping its extension for ones from the FileExtensions that
 * FileTypesHolder matches to the name. After a failed load, handleFailLoad keeps a retry count in
 * the state file and hands the set to handleErrorFiles once the limit is reached. handleFineFiles
 * disposes of a set directly, renaming it in place rather than moving it when files are kept.
 * Whether files are deleted or kept is set by flags the constructor reads from the "pw-data-load"
 * configuration. main starts a server's listeners and then idles forever.
 */
package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.FPConf;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.api.sharedutil.utilities.fileutilimp.FileUtil;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.files.LocalFilesUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class LoadedFilesHandler
{
	protected final String FAIL = "FAIL";
	protected final String OK = "OK";
	/**
	 * Flags read once by the constructor: m_keepDeletedFiles picks renaming over deletion in
	 * handleFineFiles, m_keepErrorFiles does the same in handleErrorFiles, and m_renameErrorFiles
	 * adds the extension to files moved into the error directory.
	 */
	protected boolean m_keepDeletedFiles;
	protected boolean m_keepErrorFiles;
	protected boolean m_renameErrorFiles;
	/**
	 * Limits passed to FileUtil before each move; both default to 0 when the configuration omits
	 * them.
	 */
	protected long outputMaxFiles;
	protected long outputMaxDirSize;
	protected FileTypesHolder fileTypesHolder = null;
	
	/**
	 * Reads no configuration: the flags stay false, the limits 0 and fileTypesHolder null.
	 */
	public LoadedFilesHandler(String unused) {}
	
	public LoadedFilesHandler() throws PWDataLoadException
	{
		Conf dataLoadConf = FPConf.getConf().getConf("pw-data-load");
		m_keepDeletedFiles = dataLoadConf.getBoolean("keep-deleted-files", false);
		m_keepErrorFiles = dataLoadConf.getBoolean("keep-error-files", false);
		m_renameErrorFiles = dataLoadConf.getBoolean("rename-moved-error-files", false);
		this.fileTypesHolder = FileTypesHolder.getInstance();
		outputMaxFiles = dataLoadConf.getLong("output-max-files", 0);
		outputMaxDirSize = dataLoadConf.getLong("output-max-dir-size", 0);
	}

	/**
	 * Returns true when nothing needed disposing or disposal succeeded, and false only when the
	 * retry limit was reached and handleErrorFiles reported a failure.
	 */
	public boolean handleFailLoad(String fileName) throws IOException, PWDataLoadException
	{
		FileWriter fw = null;
		BufferedReader br = null;
		boolean result = true;
		
		FileExtensions fe = getFileExtensions(fileName);
		// A name with no registered file type gets no retry tracking; it is logged and treated as
		// handled.
		if (fe == null)
		{
			String[] param = {fileName};
            Logger.warning("9080004", param);
			return true;
		}
		Logger.finer(LoggerContextInterface.FILE_HANDLER_CONTEXT, "handleFailLoad - FileTypesHolder found file type", null);
		File sigFile = new File(new StringBuffer().append(fe.dirPath).append(File.separatorChar).append(fileName).toString());
		File stateFile = getFileFromTok(sigFile, fe.sigFileExt, fe.stateFileExt);
		try
		{
			int retryNum = 1;
            String msgID;
			// createNewFile succeeds only when no state file exists yet, so the count starts at 1.
			// Trace: the counts go 1, 2, 3, and the fourth failure reads 3 and disposes of the
			// set.
			if (stateFile.createNewFile())
			{
				fw = new FileWriter(stateFile);
				fw.write(String.valueOf(retryNum));
				fw.close();
				fw = null;
                msgID = "9080005";
			}
			else
			{
				br = new BufferedReader(new FileReader(stateFile));
				// A first line that is not an integer throws NumberFormatException, which is not
				// an IOException and passes straight to the caller.
				retryNum = new Integer(br.readLine()).intValue();
				br.close();
				br = null;
				if (retryNum >= 3)
				{
					result = handleErrorFiles(fileName);
                    msgID = "9080006";
                    String[] param = {sigFile.getName(), String.valueOf(retryNum)}; 
                    Logger.warning(msgID, param);
				}
				else
				{
					retryNum++;
					fw = new FileWriter(stateFile);			
					fw.write(String.valueOf(retryNum));
					fw.close();
					fw = null;
                    msgID = "9080005";
				}
			}
            String[] param = {sigFile.getName(), String.valueOf(retryNum)}; 
            Logger.fine(LoggerContextInterface.FILE_HANDLER_CONTEXT, msgID, param);			
		}
		catch(IOException ioe)
		{
			String[] param = {sigFile.getName()};
			Logger.severe("9080007", param);
			// Each stream is set to null right after its normal close, so only one left open by
			// the failing step is closed here before rethrowing.
			if (fw != null)
			{
				try
				{
					fw.close();
					fw = null;
				}
				catch(IOException ioe1)
				{
					fw = null;
				}	
			}
			if (br != null)
			{
				try
				{
					br.close();
					br = null;
				}
				catch(IOException ioe1)
				{
					br = null;
				}	
			}
			throw ioe;
		}
		return result;
	}
	
	protected boolean handleErrorFiles(String fileName)
	{
		FileExtensions fe = getFileExtensions(fileName);
		// With keepErrorFiles the set moves to fe.errorDirPath; otherwise all three files are
		// deleted.
		if (m_keepErrorFiles)
		{
			return renameFiles(fe, fileName, fe.errorFileExt);
		}
		else
		{
			return deleteFiles(fe, fileName);
		}
	}

	public boolean handleFineFiles(String fileName)
	{
		FileExtensions fe = getFileExtensions(fileName);
		if (m_keepDeletedFiles)
		{
			// A null path keeps the files in their directory, each renamed with a dot and
			// oldFileExt appended.
			return renameFiles(fe, fileName, fe.oldFileExt, null);
		}
		else
		{
			return deleteFiles(fe, fileName);
		}		
	}
	 
	/**
	 * Tries all three deletions even after one fails; a missing file counts as success, so the
	 * result is false only when an existing file could not be deleted.
	 */
	protected boolean deleteFiles(FileExtensions fe, String fileName) 
	{
		boolean result = true;
		File sigFile = new File(new StringBuffer().append(fe.dirPath).append(File.separatorChar).append(fileName).toString());
		File dataFile = getFileFromTok(sigFile, fe.sigFileExt, fe.dataFileExt);
		File stateFile = getFileFromTok(sigFile, fe.sigFileExt, fe.stateFileExt);
		boolean tmpResult = true;
		
		// Deletion of sig files
		if (sigFile.exists())
		{
			Logger.finer(LoggerContextInterface.FILE_HANDLER_CONTEXT, new StringBuffer().append("before deleting file - file ").append(sigFile.getAbsolutePath()).toString(), null);
			tmpResult = sigFile.delete();
			if (!tmpResult)
			{
				printDeletionStatus(sigFile, tmpResult);
				result = result && tmpResult;
			}
		}
		else
		{
			Logger.finer(LoggerContextInterface.FILE_HANDLER_CONTEXT, new StringBuffer().append("delete file - file ").append(sigFile.getAbsolutePath()).append(" does not exist ").toString(), null);
		}
		
		// Deletion of data files
		if (dataFile.exists())
		{
			Logger.finer(LoggerContextInterface.FILE_HANDLER_CONTEXT, new StringBuffer().append("before deleting file - file ").append(dataFile.getAbsolutePath()).toString(), null);
			tmpResult = dataFile.delete();
			if (!tmpResult)
			{
				printDeletionStatus(dataFile, tmpResult);
				result = result && tmpResult;
			}
		}
		else
		{
			Logger.finer(LoggerContextInterface.FILE_HANDLER_CONTEXT, new StringBuffer().append("delete file - file ").append(dataFile.getAbsolutePath()).append(" does not exist ").toString(), null);
		}
		
		// Deletion of state files
		if (stateFile.exists())
		{
			Logger.finer(LoggerContextInterface.FILE_HANDLER_CONTEXT, new StringBuffer().append("before deleting file - file ").append(stateFile.getAbsolutePath()).toString(), null);
			tmpResult = stateFile.delete();
			if (!tmpResult)
			{
				printDeletionStatus(stateFile, tmpResult);
				result = result && tmpResult;
			}
		}
		else
		{
			Logger.finer(LoggerContextInterface.FILE_HANDLER_CONTEXT, new StringBuffer().append("delete file - file ").append(stateFile.getAbsolutePath()).append(" does not exist ").toString(), null);
		}
		
		if (result)
		{
			Logger.finer(LoggerContextInterface.FILE_HANDLER_CONTEXT, new StringBuffer().append("deleting all files related to ").append(fileName).append(" completed successfully").toString(), null);
		}
		return result;
	} 
	
	/**
	 * Appends a dot and ext to the full name, so a.dat becomes a.dat.old for ext old; a missing
	 * file counts as success.
	 */
	protected boolean changeSingleFileExtension(File file, FileExtensions fe, String ext)
	{
		boolean status = true;
		if (file.exists())
		{
			status = file.renameTo(new File(new StringBuffer().append(file.getAbsolutePath()).append(".").append(ext).toString()));
			if (!status)
				printRenamingStatus(file, status);
		}
		return status;
	}
	
	protected boolean renameOrMoveSingleFile(File file, FileExtensions fe, String ext, String path)
	{
		boolean status = true;
		String currentPath = null, withNoNamePath = null, destDirPath = null, destFinalPath = null;
		LocalFilesUtility localFilesUtility = new LocalFilesUtility();
		if (file.exists())
		{	
			try {
				if (path != null) {
					currentPath = file.getAbsolutePath();
					// Example with dirPath in and path err: /base/in/a.sig gives /base/in/,
					// dropping in and its separator leaves /base/, so the file goes to
					// /base/err/a.sig. This relies on the parent path ending with dirPath.
					withNoNamePath = currentPath.substring(0, currentPath.length()-file.getName().length());
					destDirPath = new StringBuffer()
							.append(withNoNamePath.substring(0, withNoNamePath.length()-fe.dirPath.length()-1))
							.append(path).toString();
					destFinalPath = new StringBuffer().append(destDirPath).append(File.separator).append(file.getName()).toString();
					// adding extension if such needed
					if (m_renameErrorFiles)
						destFinalPath = new StringBuffer().append(destFinalPath).append(".").append(ext).toString();
				} else {
					destFinalPath = new StringBuffer().append(file.getAbsoluteFile()).append(".").append(ext).toString();
					destDirPath = file.getParent();
				}
				
				// When the destination is at its file-count or size limit, FileUtil is asked to
				// deal with it, and the move happens only if that returns true.
				if (FileUtil.isDirectoryReachMaxCapacity(destDirPath, outputMaxFiles, outputMaxDirSize)) {
					status = FileUtil.handleDirectoryOutOfCapacity(destDirPath, fe.errorFileExt, outputMaxFiles, outputMaxDirSize);
				}
				
				if (status) {
					localFilesUtility.moveFile(file.getAbsolutePath(), destFinalPath);
				}
			} catch (Exception e) {
				status = false;
			}
			
			if (!status)
				printRenamingStatus(file, status);
		}
		return status;
	}
	
	/**
	 * Returns false if either argument is false, else true: a logical AND of the two results.
	 */
	protected boolean setResult(boolean currentResult, boolean newResult)
	{
		if (!newResult)
		{
			return newResult;
		}
		return currentResult;
	}
	
	protected boolean renameFiles(FileExtensions fe, String fileName, String ext)
	{
		return renameFiles(fe, fileName, ext, fe.errorDirPath);
	}

	private boolean renameFiles(FileExtensions fe, String fileName, String ext, String path)
	{
		File sigFile = new File(new StringBuffer().append(fe.dirPath).append(File.separatorChar).append(fileName).toString());
		// Swapping the signature extension for itself yields the signature file's own path.
		File okFile = getFileFromTok(sigFile, fe.sigFileExt, fe.sigFileExt);
		File dataFile = getFileFromTok(sigFile, fe.sigFileExt, fe.dataFileExt);
		File stateFile = getFileFromTok(sigFile, fe.sigFileExt, fe.stateFileExt);
		boolean success = true;
		// &= does not short-circuit, so every file is attempted even after an earlier one fails.
		success &= renameOrMoveSingleFile(okFile, fe, ext, path);
		success &= renameOrMoveSingleFile(dataFile, fe, ext, path);
		success &= renameOrMoveSingleFile(stateFile, fe, ext, path);
		if (success)
			Logger.finer(LoggerContextInterface.FILE_HANDLER_CONTEXT, new StringBuffer().append("deleting all files related to ").append(fileName).append(" completed successfully").toString(), null);
		
		return success;

	}

	protected void printDeletionStatus(File file, boolean status)
	{
		if (!status)
		{
			Logger.finer( LoggerContextInterface.FILE_HANDLER_CONTEXT, new StringBuffer().append("Error deleting file ").append(file.getName()).toString() , null);
		}
	}

	protected void printRenamingStatus(File file, boolean status)
	{
		if (!status)
		{
			Logger.finer( LoggerContextInterface.FILE_HANDLER_CONTEXT, new StringBuffer().append("Error renaming file ").append(file.getName()).toString() , null);
		}
	}

	/**
	 * Removes as many trailing characters as srcExt has, without checking that they match, then
	 * appends dstExt; with srcExt sig and dstExt dat, /in/a.sig becomes /in/a.dat.
	 */
	protected File getFileFromTok(File srcFile, String srcExt, String dstExt)
	{
		String srcFileAbsolutePath = srcFile.getAbsolutePath();
		String newFileAbsolutePath = new StringBuffer()
						.append(srcFileAbsolutePath.substring(0, srcFileAbsolutePath.length()-srcExt.length()))
						.append(dstExt).toString();
		return new File(newFileAbsolutePath);
	}
	
	protected FileExtensions getFileExtensions(String fileName) { 
		return fileTypesHolder.findFileType(fileName);
	}

    public static void main(String[] args) throws Exception
    {
        PreciseServer server = new PreciseServer(CommunicationConsts.PRODUCTCODE_INDEPTH_TRANSACTIONS);
        server.startListeners();
        // The endless sleep loop keeps the process alive while the listeners run; interruptions
        // are ignored.
        while(true)
        {
            try
            {
                Thread.sleep(200);
            }
            catch (Exception e) {}
        }
    }
}
