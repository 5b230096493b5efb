package com.sydalia.api.dataloader.infra.transaction.transactionimp;

import com.sydalia.api.dataloader.infra.transaction.TransSaveException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Transaction manager using Java Serialization and File system with debug file.
 * @see FileTranMgr
 */
public class DebugFileTranMgr extends FileTranMgr
{
    protected String prepareDebugExt;
    protected String commitDebugExt;

	    public void init(Conf conf) throws Exception
    {
        super.init(conf);
        // The default appends ".dbg" to the prepare extension, so the debug file is named like
        // base.prepare.dbg. Init must run super.init first so prepareExt is already set.
        prepareDebugExt=conf.getString("prepare-debug-ext", prepareExt+".dbg");
        commitDebugExt=conf.getString("commit-debug-ext", commitExt+".dbg");
    }
    
	/**
	 * Prepare a save. create a serializable file and a debug file.
	 * @param saver who is saveing this object?
	 * @param info saved info
	 * @exception TransSaveException save via this object is not available.
	 */
    public synchronized void prepare(Object saver, Serializable info) throws TransSaveException
    {
        // The serialized file is written and verified before the debug copy. A failure there
        // throws before any debug file is created.
        super.prepare(saver, info);
        String fileName=getFileName(saver)+"."+prepareDebugExt;
		
        if (Logger.isLoggerLevelEnabled(Logger.FINE))
        	Logger.trace(Logger.FINE, "DebugFileTranMgr::prepare, file name=\""+fileName+"\", Saver="+saver);
        
        FileOutputStream fileOutputStream=null;
        File preFile=new File(fileName);
        // A stale debug file is removed first. A failed delete is only traced, and the
        // FileOutputStream below truncates the file anyway.
        if (preFile.exists())
        {
			if (Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, "DebugFileTranMgr::prepare, file name=\""+fileName+"\", Saver="+saver+", File already exists and be deleted.");
			if (preFile.delete()==false)
			{
				if (Logger.isLoggerLevelEnabled(Logger.FINE))
					Logger.trace(Logger.FINE, "DebugFileTranMgr::prepare, file name=\""+fileName+"\", Saver="+saver+", Deleting file failed.");
			}
        }

        try
        {
            fileOutputStream=new FileOutputStream(preFile);
            // Objects implementing OpenFileDebugable write their own debug form. Any other object
            // is written as toString() in the platform default charset.
            if (info instanceof OpenFileDebugable)
            {
            	((OpenFileDebugable)info).write(fileOutputStream);
            }
            else
            {
            	fileOutputStream.write(info.toString().getBytes());
            }
        }
        catch (IOException ioex)
        {
			Logger.severe("9010013", fileName, ioex);
			if (Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, ioex , "DebugFileTranMgr:Faild to prepare file \""+fileName+"\", Saver="+saver);
            throw new TransSaveException(ioex);
        }
        finally
        {
            try
            {
                if (fileOutputStream!=null)
                    fileOutputStream.close();
            }
            catch (IOException ioex)
            {
				Logger.severe("9010013", fileName, ioex);
				if (Logger.isLoggerLevelEnabled(Logger.FINE))
					Logger.trace(Logger.FINE, ioex , "DebugFileTranMgr:Faild to prepare file \""+fileName+"\", Saver="+saver);
                throw new TransSaveException(ioex);
            }
        }
    }
	
	/**
	 * Commits a save. change a file name as specified comit-ext.
	 * Can not call commit unless called prepare-method previous.
	 * @param saver who is commiting
	 * @exception TransSaveException commit via this object is not available.
	 */
    public synchronized void commit(Object saver) throws TransSaveException
    {
        // The main file is renamed first. If that throws, the debug file stays under its prepare
        // extension.
        super.commit(saver);
        
        rename(commitDebugExt, prepareDebugExt, saver);
    }

	/**
	 * roll backs a save. delete the debug file with prepare-debug-ext.
	 * @param saver who is roll backing
	 */
    public synchronized void rollback(Object saver)
    {
        // The base class prepare file is rolled back first, then the debug file is deleted.
        super.rollback(saver);
        File file=new File(getFileName(saver)+"."+prepareDebugExt);
        boolean res=file.delete();
        if (Logger.isLoggerLevelEnabled(Logger.FINE))
        	Logger.trace(Logger.FINE, "DebugFileTranMgr::rollback, delete file \""+file.getName()+"\" "+ (res?"(succeeded)":"(failed)")+", Saver="+saver);

    }
}
