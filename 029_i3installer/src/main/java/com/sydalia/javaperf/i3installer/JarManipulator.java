package com.sydalia.javaperf.i3installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class JarManipulator {

	/**
	 * Returns the index where entry names start in paths under rootFolder, past one separator.
	 */
	private static int startOfPath(String rootFolder)
	{
		if (rootFolder.endsWith("/") || rootFolder.endsWith("\\")) {
			return rootFolder.length();
		}
		return rootFolder.length() + 1;
	}


	/**
	 * Returns every file under the folder, recursed into subdirectories, as full path strings
	 * sorted alphabetically.
	 */
	private static ArrayList getFileListing(String _StartingDir) throws Exception 
	{		
		String _startFolder;
		// Adds a separator only when neither "/" nor "\\" ends the path, so names can be joined by
		// concatenation.
		if ( (! _StartingDir.endsWith("/")) && (! _StartingDir.endsWith("\\")) ) {
			_startFolder  = _StartingDir + "/";	
		} else {
			_startFolder  = _StartingDir;	
		}

		File folder = new File(_startFolder);
		if (folder.exists() && folder.isDirectory() && folder.canRead()) {
			ArrayList result = new ArrayList();
						
			String [] filesAndDirs = folder.list();
			List filesDirs = Arrays.asList(filesAndDirs);
			Iterator it = filesDirs.iterator();
			while(it.hasNext()){
				Object file = it.next();
				// files are collected directly, directories are searched recursively
				String fullPathFileName =_startFolder + file;
				// Anything that is not a plain file is treated as a directory and recursed into;
				// an unreadable one throws.
				if(new File(fullPathFileName).isFile()){
					result.add(fullPathFileName);
				}else{
					List deeperList = getFileListing(fullPathFileName);
					result.addAll(deeperList);
				}
			}
			// Sorting gives a stable entry order regardless of what File.list returns.
			Collections.sort(result);
			return result;
		}else{
			throw new Exception("problem with folder: "+folder);
		}
	}            


	/**
	 * 
	 * @param destJar jar to be updated; its entries that also exist in srcJar are replaced by those of srcJar
	 * @param srcJar source of new jar contents
	 * @throws IOException
	 * @return
	 *		0 : successfully update the destJar
	 *		-1 : parameters into updateJarFile are not valid
	 */
	public static int MergeJar(String destJar, String srcJar) throws IOException
	{

		String msg = null;
		int retVal = -1;

        // destJar need not exist; srcJar must, and a failure returns -1 without throwing.
        if ( (destJar == null) || ( destJar.equalsIgnoreCase("") ) ||
                (srcJar == null) || ( !(new File(srcJar)).exists() )
           ) {
            msg = "error parameters into updateJarFile.";

            System.out.println(msg);

            return retVal;
        }
        
		JarFile jarFile = null;
		JarFile jarFileOverride = null;
		JarOutputStream jarTemp = null;

		// The random suffix makes a temporary name beside destJar, so the final rename stays on
		// the same file system.
		String destJarTemp = destJar + (new Random()).nextLong();

		try{
			int bytesRead = 0;

			// used for updating the jar
			byte[] buffer = new byte[1024];
			jarFile = null;
			jarFileOverride = new JarFile(srcJar);
			jarTemp = new JarOutputStream(new FileOutputStream(destJarTemp));

			JarEntry entry = null;

			if (new File(destJar).exists()){
				try{
					jarFile = new JarFile(destJar);
					Enumeration entries = jarFile.entries();

					while(entries.hasMoreElements() && (entry=(JarEntry)entries.nextElement()) != null) {
						// Entries present in srcJar are skipped here and written later from
						// srcJar, so the source version wins.
						if (jarFileOverride.getJarEntry(entry.getName()) != null) {
							continue;
						} else {
							InputStream entryStream= jarFile.getInputStream(entry);
							entry.setCompressedSize(-1);
							jarTemp.putNextEntry(entry);
							/* Read until we are done ( as indicated by a return value of -1 ) */
							while((bytesRead = entryStream.read(buffer)) != -1)
								jarTemp.write(buffer, 0, bytesRead);
						}
					}
				}finally{
					// Runs only after jarFile was opened successfully, since the open is the first
					// statement in the try.
					jarFile.close();
				}
			}

			Enumeration entries = jarFileOverride.entries();

			while(entries.hasMoreElements() && (entry=(JarEntry)entries.nextElement()) != null) {
				InputStream entryStream= jarFileOverride.getInputStream(entry);
				entry.setCompressedSize(-1);
				jarTemp.putNextEntry(entry);
				/* Read until we are done ( as indicated by a return value of -1 ) */
				while((bytesRead = entryStream.read(buffer)) != -1)
					jarTemp.write(buffer, 0, bytesRead);
			}
			// Reaching here means every entry was copied; an exception skips the delete and rename
			// below and leaves the temporary file.
			retVal = 0;
		} finally {
			jarFileOverride.close();
			jarTemp.close();
		}

		if(retVal == 0){
			File destJarFile = new File(destJar);
			// The old jar is deleted first because renameTo may fail when the target exists.
			destJarFile.delete();
			if(!new File(destJarTemp).renameTo(destJarFile)){
				throw new IOException("MergeJarFiles Failed to rename the merged jar to the destinated file name.");
			};
		}

		return retVal;
	}

    /**
     * Add the file srcJars to destJar. Even if the file with the same name exists in destJar, it will overwrite
     * 
     * @param destJar the jar into which the files are being added
     * @param rootFolder top-level folder. Files' path will be created accordingly
     * @param srcJars the file to add
     * @throws IOException
     * @return
     * 		0 : successfully update the destJar
     * 		-1 : parameters into AddToJarFile are not valid
     */
	public static int AddFiles(String destJar, String rootFolder, String srcJars) throws IOException
	{
		// Wraps the single path in an array; that path must start with rootFolder plus one
		// separator.
		String[] srcJarArray = { srcJars } ;
		return AddFiles(destJar, rootFolder, srcJarArray);
	}

    /**
     * Recursively adds all files under rootFolder. Even if file with the same name exists in destJar, it will overwrite
     * 
     * @param destJar the jar into which the files are being added
     * @param rootFolder top-level folder. Files' path will be created accordingly
     * @throws IOException
     * @return
     * 		0 : successfully update the destJar
     * 		-1 : root folder was not found
     */
	public static int AddFiles(String destJar, String rootFolder) throws IOException, Exception
	{
		File folder = new File(rootFolder);
		// A missing or non-directory root returns -1 rather than throwing.
		if (folder.exists() && folder.isDirectory()) {
			
			ArrayList fileList = getFileListing(rootFolder);
			
			String[] srcJars = new String[fileList.size()];
			
			int size = fileList.size();
			for (int i=0; i<size; i++) {
				srcJars[i] = (String)fileList.get(i);
			}
			

			return AddFiles(destJar, rootFolder, srcJars);
		}
		
		return -1;
	}
	
    /**
     * Add files from srcFiles to destJar. Even if the file with the same name exists in destJar, it will overwrite
     * 
     * @param destJar the jar into which the files are being added
     * @param rootFolder top-level folder. Files' path will be created accordingly
     * @param srcFiles files to add
     * @throws IOException
     * @return
     * 		0 : successfully update the destJar
     * 		-1 : parameters into AddToJarFile are not valid
     */
	public static int AddFiles(String destJar, String rootFolder, String[] srcFiles) throws IOException
	{

		String msg = null;
		int retVal = -1;

        // Only the first source file is checked for existence; every one must begin with
        // rootFolder.
        if ( (destJar == null) || ( destJar.equalsIgnoreCase("") ) ||
        		rootFolder == null || ( rootFolder.equalsIgnoreCase("") ) || !(new File(rootFolder)).exists() ||
             	srcFiles == null || ( srcFiles.length == 0 ) || ( srcFiles[0].equalsIgnoreCase("") ) || !(new File(srcFiles[0])).exists()
           ) {
            msg = "error parameters into updateJarFile.";

            System.out.println(msg);

            return retVal;
        }
        
		JarFile jarFile = null;
		JarOutputStream jarTemp = null;
		
		// files that we will add are added to the map so that any files with same path in destJar will be overwritten
		HashMap FilesMap = new HashMap();

		String destJarTemp = destJar + (new Random()).nextLong();

		// add the entry names of the files into a hashmap so we could check filenames in destJar
		for (int i=0; i<srcFiles.length; i++) {
			// Entry names drop rootFolder and one separator: with root "/a/b" the file
			// "/a/b/x/y.txt" becomes "x/y.txt".
			FilesMap.put(srcFiles[i].substring(startOfPath(rootFolder)), null);
		}
		
		try{
			int bytesRead = 0;

			// used for updating the jar
			byte[] buffer = new byte[1024];
			jarFile = null;
			jarTemp = new JarOutputStream(new FileOutputStream(destJarTemp));

			JarEntry entry = null;

			if (new File(destJar).exists()){
				try{
					jarFile = new JarFile(destJar);
					Enumeration entries = jarFile.entries();

					// Entries in destJar will NOT be added only when they will be overwritten by our files
					while(entries.hasMoreElements() && (entry=(JarEntry)entries.nextElement()) != null) {
						// Existing entries whose names match a new file are dropped so the new
						// file replaces them and no name appears twice.
						if (FilesMap.containsKey(entry.getName())) {
							continue;
						} else {
							InputStream entryStream= jarFile.getInputStream(entry);
							entry.setCompressedSize(-1);
							jarTemp.putNextEntry(entry);
							/* Read until we are done ( as indicated by a return value of -1 ) */
							while((bytesRead = entryStream.read(buffer)) != -1)
								jarTemp.write(buffer, 0, bytesRead);
						}
					}
				}finally{
					jarFile.close();
				}
			}

			// Everything is set, now creating the entry names
			int startOfPathNeeded = startOfPath(rootFolder); // past the file separator also, unless rootFolder already ends with one
			for (int i=0; i<srcFiles.length; i++) {
				String fileName = srcFiles[i];
				FileInputStream file = new FileInputStream(fileName);
				try {
					// Add ZIP entry to output stream.
					String chopFileName = fileName.substring(startOfPathNeeded);
					jarTemp.putNextEntry(new JarEntry(chopFileName));
					// Transfer bytes from the file to the ZIP file
					while ((bytesRead = file.read(buffer)) != -1) {
						jarTemp.write(buffer, 0, bytesRead);
					}
				} finally {
					// Close the file
					file.close();
				}
			}
			
			retVal = 0;
		} finally {
			// A file-read failure still closes the temporary stream, but the temporary file is
			// left on disk.
			jarTemp.close();
		}

		if(retVal == 0){
			File destJarFile = new File(destJar);
			destJarFile.delete();
			if(!new File(destJarTemp).renameTo(destJarFile)){
				throw new IOException("MergeJarFiles Failed to rename the merged jar to the destinated file name.");
			};
		}

		return retVal;
	}
    
}
