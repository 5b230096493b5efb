package com.sydalia.alerts.custom.exportImport.zip;

import com.sydalia.alerts.custom.exportImport.driver.DriverExportAlerts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers that build a zip archive from a folder tree.
 */
public class ZipUtils 
{

	private static final int BUFFER_SIZE = 4096;

	/**
	 * zips folder <code>sourceDir</code> and places in <code>zipFilePath</code>. Entries hold paths relative to
	 * <code>sourceDir</code>.
	 * @param sourceDir folder to zip
	 * @param zipFilePath zip file to create
	 */
	public static void zipFolder(String sourceDir, String zipFilePath)
	{
		// Any missing parent folders of the target zip are created before the stream is opened.
		File fileZipPath = new File(zipFilePath);
		File dirZipPath = fileZipPath.getParentFile();
		if(! dirZipPath.exists())
		{
			dirZipPath.mkdirs();
		}
		
		List<String> fileList = new ArrayList<String>();
		File sourceRoot = new File(sourceDir);
		// Only regular files become entries, so empty folders are absent from the archive.
		generateFileList(sourceDir, sourceRoot, fileList);
		
		ZipOutputStream zos = null;
		try 
		{
			zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
			DriverExportAlerts.getLogger().log(3, "3511113", new Object[] {zipFilePath});

			FileInputStream in = null;
			for (String file : fileList)
			{
				ZipEntry ze= new ZipEntry(file);
				// putNextEntry closes the previous entry, so one closeEntry after the loop is
				// enough.
				zos.putNextEntry(ze);
				try
				{
					in = new FileInputStream(new StringBuffer().append(sourceDir).append(File.separator).append(file).toString());            
		   			byte[] buffer = new byte[BUFFER_SIZE];
		   			int len = 0;
		   			// read returns -1 at end of file, which ends the copy.
		   			while ((len=in.read(buffer)) > 0 )
		   			{
		   				zos.write(buffer, 0, len);
		   			}
				}
				finally
				{
					in.close();
				}
			}
			zos.closeEntry();
			DriverExportAlerts.getLogger().log(3, "3511114");
		}
		catch (Exception ex)
		{
			// Any failure is logged with the source folder and rethrown unchecked, so callers need
			// not declare it.
			DriverExportAlerts.getLogger().log(1, "3511115", new Object[] {sourceDir});
            throw new RuntimeException(ex);
		}
		finally
		{
			try
			{
				if (zos != null)
				{
					zos.close();
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	
	/**
	 * generates list of file found in <code>node</code> and adds the zip entry of them in <code>fileList</code>. <code>SourceFolderPath</code> is used
	 * to calculate the relative path to add to fileList.
	 * @param sourceFolderPath root folder of the zip
	 * @param node current file or folder
	 * @param fileList collected relative paths
	 */
	private static void generateFileList(String sourceFolderPath, File node, List<String> fileList) 
	{
		if(node.isFile())
		{
			fileList.add(generateZipEntry(sourceFolderPath, node.toString()));
		}

		if(node.isDirectory())
		{
			// Recurses depth-first. Entry order follows the order returned by list().
			String[] subNote = node.list();
			for(String filename : subNote)
			{
				generateFileList(sourceFolderPath, new File(node, filename), fileList);
			}
		}
	}

	/**
	 * Strips the root path and the separator after it. For example, "./temp" and "./temp/a/b.xml"
	 * give "a/b.xml". This relies on the file path starting with sourceFolderPath as given.
	 */
	private static String generateZipEntry(String sourceFolderPath, String file) 
	{
		String substring = file.substring(sourceFolderPath.length() + 1, file.length());
		return substring;
	}
}
