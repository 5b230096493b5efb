package com.sydalia.api.dataloader.infra.transaction.transactionimp;

import com.sydalia.api.dataloader.infra.transaction.TransLoadException;
import com.sydalia.api.dataloader.infra.transaction.TransSaveException;
import com.sydalia.api.dataloader.infra.transaction.TransactionManagerIntrface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.ApiRTException;
import com.sydalia.api.sharedutil.utilities.GlobalInstanceInterface;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Transaction manager using Java Serialization and File system.
 *
 * <pre>
 * <b>Configuration parameters:</b>
 *
 * prepare-ext: specify a specified string to suffix of the file of prepared object.
 * commit-ext: specify a specified string to suffix of the file of comited object.
 * directory: specify a directory to store saved file objects.
 * verify-enable: if true, objects are always deserialized after serialized to force verification of class version# 
 *               compatibility and need for a custom readObject()/writeObject() method to execute correctly.
 *               Default is false.  
 * </pre>
 *
 * <pre>
 * <b>Example:</b>
 *
 *  &lt;tran-mgr>
 *      &lt;prepare-ext>prepare&lt;/prepare-ext>
 *      &lt;commit-ext>commit&lt;/commit-ext>
 *      &lt;directory>temp&lt;/directory>
 *  &lt;/tran-mgr>
 *
 * </pre>
 *
 * Saver get a unique ID from subscribe() after the Saver subscribes to FileTranMgr.
 * Next a file will be created when use prepare() to save a Serializable file. The name consists
 * of the class name with '.' replaced by '_' and the unique ID of the Saver, the extension consists of the string specified
 * prepare-ext. For example:
 *
 * 	If a com.sydalia.api.dataloader.infra.CopyProgress is the 20th subscriber and prepare-ext is
 * setting to prepare, the file name will be "com_sydalia_api_dataloader_infra_CopyProgress_14.prepare".
 *
 * By commit() the file extension will be changed to the value specified commit-ext.
 * 
 * NOTE:
 *
 * The uniqueness of the unique ID has a limit. It will be effective only to TransactionManager
 * holding the instance of this class.
 *
 * 
 */
public class FileTranMgr implements TransactionManagerIntrface, Configurable, GlobalInstanceInterface
{
	static final String DOT = ".";
	
    protected String prepareExt;
    protected String commitExt;
    protected String directory;
    protected boolean verify;
    protected UniqueKeyGenerator keyGenerator;

    public void init(Conf conf) throws Exception
    {
    	Logger.trace(Logger.FINE, "FileTranMgr::init");
    	
        keyGenerator=new UniqueKeyGenerator();
        prepareExt=conf.getString("prepare-ext");
        commitExt=conf.getString("commit-ext");
        directory=conf.getString("directory");
        verify=conf.getBoolean("verify-enable",false);
        File dir=new File(directory);
        // Init fails if the directory is missing and cannot be created. A directory that already
        // exists is accepted.
        if (!dir.exists()&&!dir.mkdirs())
            throw new ApiRTException("Cannot create directory :\""+ directory+"\" ");
    }

    /**
     * subscribe to Filer — registers another object with the Filer system.  
     */
    public synchronized void subscribe(Object transactionUser)
    {
        // Registering a saver early fixes its per-class sequence number, and so its file name,
        // before it first saves.
        keyGenerator.subscribe(transactionUser);
    }

	/**
	 * Prepare a save.  Create a serializable file.  If file already exists first delete it.
	 * @param saver who is saving this object?
	 * @param info file data to save
	 * @exception TransSaveException save via this object is not available.
	 */
    public synchronized void prepare(Object saver, Serializable info) throws TransSaveException
    {
        String fileName=getFileName(saver)+DOT+prepareExt;
		
        if (Logger.isLoggerLevelEnabled(Logger.FINE))
        	Logger.trace(Logger.FINE, "FileTranMgr::prepare, file name=\""+fileName+"\", Saver="+saver);

        FileOutputStream fileOutputStream=null;
        ObjectOutputStream objectOutputStream=null;
        File preFile=new File(fileName);
        // A leftover prepare file from an earlier attempt is deleted first. A failed delete is
        // only traced, because opening the stream below truncates it.
        if (preFile.exists())
        {
			if (Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, "FileTranMgr::prepare, file name=\""+fileName+"\", Saver="+saver+", File already exists and be deleted.");
			if (preFile.delete()==false)
			{
				if (Logger.isLoggerLevelEnabled(Logger.FINE))
					Logger.trace(Logger.FINE, "FileTranMgr::prepare, file name=\""+fileName+"\", Saver="+saver+", Deleting file failed.");
			}
        }

        try
        {
            fileOutputStream=new FileOutputStream(preFile);
            objectOutputStream=new ObjectOutputStream(fileOutputStream);
            // writeUnshared writes info as a new object rather than a back-reference. Because each
            // file gets its own stream, a single object is written either way.
            objectOutputStream.writeUnshared(info);
        }
        catch (IOException ioex)
        {
			Logger.severe("9010013", fileName, ioex);
			if (Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, ioex , "FileTranMgr:Faild to prepare file \""+fileName+"\", Saver="+saver);
            throw new TransSaveException(ioex);
        }
        finally
        {
            try
            {
                // The object stream is closed before the file stream, so buffered data is flushed
                // before the file handle closes.
                if (objectOutputStream!=null)
                    objectOutputStream.close();
                if (fileOutputStream!=null)
                    fileOutputStream.close();
            }
            catch (IOException ioex)
            {
				Logger.severe("9010013", fileName, ioex);
				if (Logger.isLoggerLevelEnabled(Logger.FINE))
					Logger.trace(Logger.FINE, ioex , "FileTranMgr:Faild to prepare file \""+fileName+"\", Saver="+saver);
                // An exception thrown from finally replaces one already thrown from the try block,
                // so the first IOException can be lost.
                throw new TransSaveException(ioex);
            }
        }

        // Runs only when verify-enable is true. The file is read back so that serialization
        // problems show up at prepare time, not at the next load.
        verify(fileName, saver, "FileTranMgr::prepare().verify ");
    }

	/**
	 * Commits a save. change a file name as specified comit-ext.
	 * Can not call commit unless called prepare-method previous.
	 * @param saver who is commiting
	 * @exception TransSaveException commit via this object is not available.
	 */
    public synchronized void commit(Object saver) throws TransSaveException
    {
        // Commit fails with TransSaveException if no prepare file exists for this saver. Any
        // earlier committed file is replaced.
        File newFile=rename(commitExt, prepareExt, saver);
            
        // The verify step deserializes the committed file again. A failure is reported as
        // TransSaveException after the rename has already happened.
        verify(newFile.getAbsolutePath(),saver,"FileTranMgr::commit().verify ");
    }

	/**
	 * roll backs a save.
	 * @param saver who is roll backing
	 */
    public synchronized void rollback(Object saver)
    {
        File file=new File(getFileName(saver)+DOT+prepareExt);
        // Deleting a missing file just returns false, so rollback without a prepare is harmless
        // and only traced.
        boolean res=file.delete();
        if (Logger.isLoggerLevelEnabled(Logger.FINE))
        	Logger.trace(Logger.FINE, "FileTranMgr::rollback, delete file \""+file.getName()+"\" "+
        				 ((res)?"(succeeded)":"(failed)")+", Saver="+saver);
    }

	/**
	 * load a save data.
	 * @param loader who is loading
	 * @return saved info, or null if no committed file exists.
	 * @exception TransLoadException saved info is not available now.
	 */
    public synchronized Object load(Object loader) throws TransLoadException
    {
    	String fileName = getFileName(loader)+DOT+commitExt;
		return load(fileName, loader, "FileTranMgr::load()");
    }
    
    /**
     * load a save data from a specified file.
     * @param fileName file name including directory to load
     * @param loader loader who is loading
     * @param announcement prefix for log messages
     * @return saved info, or null if the file does not exist.
     * @exception TransLoadException saved info is not available now.
     */
    protected synchronized Object load(String fileName, Object loader, String announcement) throws TransLoadException
    {
        if (Logger.isLoggerLevelEnabled(Logger.FINE))
        	Logger.trace(Logger.FINE, announcement+", file name \""+fileName+ "\", Loader="+loader);

        FileInputStream fileInputStream=null;
        ObjectInputStream objectInputStream=null;
        Object res=null;

        // A missing file is treated as "nothing saved" and returns null rather than throwing.
        if (new File(fileName).exists() == false) 
    	{
        	if (Logger.isLoggerLevelEnabled(Logger.FINE))
        		Logger.trace(Logger.FINE, announcement+", file \""+fileName+"\" was not found, Loader="+loader);
    		return null;
    	}
        	
		try
        {
            fileInputStream=new FileInputStream(fileName);
            objectInputStream=new ObjectInputStream(fileInputStream);
            res=objectInputStream.readObject();
        }
        catch (Exception ioex)
        {
			Logger.severe("9010014", fileName, ioex);
			if (Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, ioex , announcement+",Faild to load file \""+fileName+"\", Loader="+loader);
            throw new TransLoadException(ioex);
        }
        finally
        {
            try
            {
                if (objectInputStream!=null)
                    objectInputStream.close();
                if (fileInputStream!=null)
                    fileInputStream.close();
            }
            catch (IOException ioex)
            {
				Logger.severe("9010014", fileName, ioex);
				if (Logger.isLoggerLevelEnabled(Logger.FINE))
					Logger.trace(Logger.FINE, ioex , announcement+",Faild to load file \""+fileName+"\", Loader="+loader);
                throw new TransLoadException(ioex);
            }
        }
        return res;
    }
    
    /**
     * verify that a file is valid object
     * @param fileName file name including directory to verify
     * @param saver saver who is verifying
     * @param announcement String
     * @throws com.sydalia.api.dataloader.infra.transaction.TransSaveException
     */
	protected void verify(String fileName, Object saver, String announcement) throws TransSaveException
	{
		if (verify) 
		{
    		try 
			{
    			load(fileName,saver,announcement);
			} 
    		catch (TransLoadException te) 
    		{
    			// A load failure during verification is reported to save callers as a save
    			// failure.
    			throw new TransSaveException(te);
    		}
		}		
	}


    /**
     * Get an unique name of the saved file. A name is consists of the class name
     * and a unique ID maped to the Saver.
     * @param saver who is involved in transaction
     * @return file name with path, without extension
     */
    protected String getFileName(Object saver)
    {
        StringBuffer sb = new StringBuffer(directory);

        sb.append(File.separator);
        // Example: a saver of class a.b.C with key "1f" maps to directory/a_b_C_1f. The extension
        // is added by the caller.
        sb.append(saver.getClass().getName().replace('.', '_'));
        sb.append("_");
        // The key depends on the saver's identity and class, so a new saver instance after a
        // restart may get a different number.
        sb.append(keyGenerator.getKey(saver));
        return sb.toString();
   }

    /**
     * Change file extension from prepare extension to commit extension. If already exist a
     * file has specified extension with same file name, first delete old file
     * @param commitExtention destination extension
     * @param prepareExtention source extension
     * @param saver who will change file name
     * @exception TransSaveException source file is not available, or can not change to new file
     */
    protected File rename(String commitExtention, String prepareExtention, Object saver) throws TransSaveException
    {
        String fileName=getFileName(saver);
        File newFile=new File(fileName+DOT+commitExtention);
        File file=new File(fileName+DOT+prepareExtention);

        if (Logger.isLoggerLevelEnabled(Logger.FINE))
        	Logger.trace(Logger.FINE, "FileTranMgr::commit, \""+file+"\" into \""+newFile+"\", Saver="+saver);

        // Throws only when the source path is absent. For an existing path, renameTo below decides
        // whether the commit succeeds.
        if (file.exists()==false && file.isFile()==false)
        	throw new TransSaveException("FileTranMgr:Commit failed. file:\""+file.getAbsolutePath()+"\" file was not found, Saver="+saver);
        // The old target is removed because renameTo may fail when the destination exists. The
        // result of the delete is ignored.
        newFile.delete();
        if (file.renameTo(newFile)==false)
            throw new TransSaveException("FileTranMgr::Commit failed. can not change file:\""+file.getAbsolutePath()+"\" to file:\""+newFile.getAbsolutePath()+"\", Saver="+saver);
            
        return newFile;
    }
}
