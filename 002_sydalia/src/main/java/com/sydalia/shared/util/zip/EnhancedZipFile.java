/*
 * Reads and writes zip archives on disk. Reading opens the archive afresh on each call to extract,
 * which walks every entry and writes the chosen ones under a folder (or the working folder),
 * refusing entries whose resolved path leaves that folder. Writing is stateful: createNew opens
 * the output stream and the set of folder entries already written, then addFileToZip,
 * addFolderToZip and addFolderEntry append entries, and close finishes the archive. Separately,
 * static helpers build paths to external zip and unzip binaries under the communication root
 * folder and run the zip binary over a folder.
 */
package com.sydalia.shared.util.zip;

import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class EnhancedZipFile
{
	/**
	 * Octal 0770 gives owner and group read, write and execute and nothing to others; it is
	 * stamped on every file and folder entry written.
	 */
	private static final int PERMISSION 				= 0770;
	private String 							m_zipFileName;
	@SuppressWarnings("deprecation")
	private ZipOutputStream 				m_zipOutputStream;
	/**
	 * Folder paths, joined with "/", that already have a directory entry, so each folder is
	 * written once per archive; it only exists after createNew.
	 */
	private HashSet<String>		 			m_folders;
	
	@SuppressWarnings("deprecation")
	public EnhancedZipFile(File zipfile)
	{
		m_zipFileName=zipfile.getPath();
	}
	public EnhancedZipFile(String pui_zipfile)
	{
		m_zipFileName=pui_zipfile;
	}
	public void extractFile(String pui_name, String puio_outputfolder) throws PssInternalException
	{
		extract	(null,pui_name,puio_outputfolder);
		return;
	}
	public void extractAll() throws PssInternalException
	{
		extract (null,null,null);
		return;
	}
	public void extractAll(String puio_outputfolder) throws PssInternalException
	{
		extract (null,null,puio_outputfolder);
		return;
	}
	@SuppressWarnings("unused")
	public void extract(String pui_include, String pui_name, String puio_folder) throws PssInternalException
	{
		try				{
						@SuppressWarnings("deprecation")
						ZipFile zipFile 					= new ZipFile(m_zipFileName);
						Enumeration<? extends ZipEntry> e 	= getZipEntries(zipFile);
						ZipEntry zipEntry;
						while (e.hasMoreElements()) 
						{
							zipEntry 		= (ZipEntry) e.nextElement();
							if (pui_name==null&&pui_include==null)
								extractEntry(puio_folder,zipEntry,zipFile);
							else
							{
								// A true result means the named entry was written and the zip
								// already closed, so the method returns at once and skips the
								// not-found check below.
								if (handleSpecificExtract(pui_name,pui_include,zipEntry,zipFile,puio_folder))
									return;
							}
						}
						zipFile.close();
						}
		catch (Exception ex){throw new InfraException(ex,"Failed to unzip file " + m_zipFileName);}
		// Reaching here with a name means no entry matched it. A run with only an include pattern
		// ends normally even if nothing matched.
		if (pui_name!=null) // if we got here and we have pui_name then it's not in the zip. otherwise we wouldn't have reached here
		{
			throw new InfraException(null,"file " + pui_name + " not found in zip file " + m_zipFileName);
		}
	}
	@SuppressWarnings("deprecation")
	private boolean handleSpecificExtract(String pui_name, String pui_include, ZipEntry zipEntry, ZipFile zipFile,
										  String puio_folder) throws Exception
	{
		// Both names are normalised to forward slashes so an entry stored as "a\b.txt" still
		// equals a request for "a/b.txt".
		String name=StringUtil.findAndReplace(zipEntry.getName(),"\\","/");
		if (pui_name!=null)
		{
			pui_name=StringUtil.findAndReplace(pui_name,"\\","/");
			if (name.equals(pui_name))
			{
				extractEntry(puio_folder,zipEntry,zipFile);
				zipFile.close();
				return true;
			}
		}
		// String.matches needs the whole entry name to match, so include "x" does not match
		// "dir/x"; the pattern must be ".*x".
		if (pui_include!=null&&name.matches(pui_include))
		{
			extractEntry(puio_folder, zipEntry, zipFile);
		}
		return false;
	}
	@SuppressWarnings("deprecation")
	private Enumeration<? extends ZipEntry> getZipEntries(ZipFile zipFile) 
	{
		return zipFile.getEntries();
	}
	private void extractEntry(String puio_folder, ZipEntry zipEntry, @SuppressWarnings("deprecation") ZipFile zipFile) throws Exception 
	{
		String outputFileName;
		// Without a folder the entry name is resolved relative to the working directory; with one
		// it is appended after a "/".
		if (puio_folder==null)
			outputFileName=new EnhancedFile(zipEntry.getName()).getStandardName(true, false);
		else
			outputFileName=puio_folder+"/"+zipEntry.getName();
		// This check runs before anything is written, so an entry that resolves outside the target
		// never creates a file or folder.
		checkEntryInsideFolder(puio_folder, outputFileName, zipEntry);
		if (zipEntry.isDirectory()==true)
		{
			File folder=new File(outputFileName);
			folder.mkdirs();
		}
		else
		{
			new EnhancedFile(outputFileName).createFoldersForFile();
			FileOutputStream fout = new FileOutputStream(outputFileName,false);
			EnhancedInputStream ein=new EnhancedInputStream(zipFile.getInputStream(zipEntry));
			ein.copyTo(fout);
		}
	}
	private static void checkEntryInsideFolder(String puio_folder, String outputFileName, ZipEntry zipEntry) throws Exception
	{
		// Both paths are made canonical, so ".." parts and links are resolved before they are
		// compared.
		File base = (puio_folder==null ? new File(".") : new File(puio_folder+"/")).getCanonicalFile();
		File target = new File(outputFileName).getCanonicalFile();
		String basePath = base.getPath();
		// Adding the separator stops a sibling from passing as inside: with base "/out", the
		// target "/out2/x" fails to start with "/out/".
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		// The base folder itself is allowed, which covers a directory entry that resolves to the
		// target folder; an entry "../x" under folder "out" resolves to a sibling of out and is
		// rejected.
		if (!target.equals(base) && !target.getPath().startsWith(basePath))
			throw new InfraException(null,"zip entry " + zipEntry.getName() + " is outside of folder " + base.getPath());
	}

	@SuppressWarnings("deprecation")
	public void createNew() throws PssInternalException
	{
		new EnhancedFile(m_zipFileName).createFoldersForFile();
		m_zipOutputStream = new org.apache.tools.zip.ZipOutputStream(new EnhancedFile(m_zipFileName).getOuputStream());
		m_folders = new HashSet<String>();
	}
	
	@SuppressWarnings("deprecation")
	public void addFileToZip(String pui_filename, String pui_pathInZip) throws PssInternalException
	{
		// The path inside the zip is standardised first, so folder entries and the file entry
		// share one form.
		pui_pathInZip=new EnhancedFile(pui_pathInZip).getStandardName(false, false);
		// Parent folder entries are written before the file's own entry.
		addFolders(pui_pathInZip);
		ZipEntry entry = new ZipEntry(pui_pathInZip);
		
		File file = new File(pui_filename);
		
		entry.setSize(file.length());
		entry.setTime(file.lastModified());
		entry.setUnixMode(PERMISSION);
		
		try
		{
			m_zipOutputStream.putNextEntry(entry);
		}
		catch (IOException e)
		{
			throw new InfraException(e,"failed creating entry for " + pui_filename + " as " + pui_pathInZip);
		}
		
		EnhancedInputStream pss = new EnhancedInputStream(new EnhancedFile(pui_filename).getInputStream());
		// The copy must leave the shared zip stream open, since later entries and close still
		// write to it.
		pss.setCloseOutputOnEnd(false);
		pss.copyTo(m_zipOutputStream);
	}
	private void addFolders(String pui_pathInZip) throws PssInternalException
	{
		String directory=new EnhancedFile(pui_pathInZip).getDirectory();
		if (directory==null)
			return;
		String path="";
		// Splitting on either slash and rebuilding with "/" writes cumulative entries: a directory
		// part "a\b" yields "a/" then "a/b/". Empty parts from doubled or leading slashes are
		// skipped.
		String[] parts=directory.split("\\\\|/");
		for (String part : parts)
		{
			if (part.length()!=0)
			{
				if (path.length()>0)
				{
					path+="/";
				}
				path+=part;
				if (!m_folders.contains(path))
				{
					addFolderEntry(path);
					m_folders.add(path);
				}
			}
		}
	}
	@SuppressWarnings("deprecation")
	public void addFolderEntry(String path) throws PssInternalException
	{
		// The trailing "/" is what marks the entry as a directory inside the archive.
		ZipEntry entry = new ZipEntry(path + "/");
		entry.setUnixMode(PERMISSION);
		 
		try			{m_zipOutputStream.putNextEntry(entry);}
		catch (IOException e)
					{throw new InfraException(e,"failed creating entry folder " + path);}
	}
	public void addFolderToZip(String puio_Path, String puio_pathInZip) throws PssInternalException
	{
		addFolderToZip(puio_Path,puio_pathInZip,null,null);
	}
	public void addFolderToZip(String puio_Path, 
								String puio_pathInZip,
								String pui_exclude, 
								String pui_include) throws PssInternalException
	{
		File[] files=new File(puio_Path).listFiles();
		// listFiles returns null when the path is missing or is not a folder.
		if (files==null)
			throw new InfraException(null,"path " + puio_Path+" does not exist");
		if (files.length==0) // empty folder. make a dummy entry so the folder will be in the zip
		{
			puio_pathInZip=new EnhancedFile(puio_pathInZip).getStandardName(false, false);
			// Only the directory part reaches addFolders, so this writes folder entries for the
			// empty folder and its parents but no "dummy" entry.
			addFolders(puio_pathInZip+"/"+"dummy");
			return;
		}
		String pathInZip;
		for (File file : files)
		{
			// An empty path in the zip places the folder's contents at the archive root.
			if (puio_pathInZip.length()>0) // otherwise the path would start with a '/'
				pathInZip=puio_pathInZip+"/"+file.getName();
			else
				pathInZip=file.getName();
			// Subfolders are always walked; the exclude and include patterns below apply only to
			// files.
			if (file.isDirectory())
			{
				addFolderToZip(file.getPath(), pathInZip,pui_exclude,pui_include);
			}
			else
			{
				// Both regexes are matched against the file's full local path, not its path in the
				// zip, and must match the whole string; exclude is applied before include.
				if (pui_exclude!=null&&file.getPath().matches(pui_exclude))
					continue;
				if (pui_include!=null&&!file.getPath().matches(pui_include))
					continue;
				addFileToZip(file.getPath(), pathInZip);
			}
		}
	}
	/**
	 * This writes the end of the archive; entries added without calling close do not produce a
	 * complete zip.
	 */
	public void close() throws PssInternalException
	{
		try										{m_zipOutputStream.close();}
		catch (IOException e)					{throw new InfraException(e,"failed closing zip file " + m_zipFileName);}
	}
	public static void runZipCommand(String puio_Folder, String pui_zipFile) throws PssInternalException
	{
		pui_zipFile=new File(pui_zipFile).getAbsolutePath();
		puio_Folder=new File(puio_Folder).getAbsolutePath();
		// Runs the bundled zip binary at maximum compression, recursing over everything in the
		// folder, in quiet mode.
		String command=getZipUtil() +" -9 -r -q " + pui_zipFile + " *";
		CommandDynamicBufferStdHandles pcl_command = new CommandDynamicBufferStdHandles(command);
		pcl_command.setWorkingFolder(puio_Folder);
		pcl_command.run();
		String result=pcl_command.getAllResult();
		// In quiet mode a successful run prints nothing, so any non-blank output is treated as a
		// failure and reported along with the command line.
		if (result.trim().length()>0)
		{
			InfraException infraException = new InfraException(null,"error from zip command: " + result);
			infraException.addLogAdditionalParameter(command);
			throw infraException;
		}
	}
	
	public static String getZipUtil() throws PssInternalException
	{
		// The binary path is root folder, then infra, utils and zip, with the OS binary extension,
		// joined by the local path separator.
		LocalOsDetails p_os = new LocalOsDetails();
		String command = CommunicationRootFolder.getRootFolder() + 
		p_os.getPathSeparator() +"infra" +p_os.getPathSeparator()+"utils" +p_os.getPathSeparator()+"zip"+p_os.getOsFlavor().getBinaryExtension();
		return command;	
	}
	
	public static String getUnZipUtil() throws PssInternalException
	{
		LocalOsDetails p_os = new LocalOsDetails();
		String command = CommunicationRootFolder.getRootFolder() + 
		p_os.getPathSeparator() +"infra" +p_os.getPathSeparator()+"utils" +p_os.getPathSeparator()+"unzip"+p_os.getOsFlavor().getBinaryExtension();
		return command;	
	}
	
	

}
