package com.sydalia.infra.registry.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.IndicationFile;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The Utils class contains needed functions for the Registry Classes operations
 * such as loading files .
 */
public class Utils
	{
	static Logger	logger	= RegistryLogger.getLogger();
        public static final String INDICATION_EXTENSION = ".status";
        public static final String REGISTRY_FILE_ATTRIBUTE = "registry-file";
	
	/** Finds the registry xml which contains the node needed
	 
	PARAMETERS : rootNode 	- the node to start searching from.
	 elementList	- the node names along the path; the last one is the target.
	 i	- the index in elementList of the next child to look for.
	 The function returns the Element Contains the required registry, or null if a node on the path is missing.
	 */
	public static Element getRegistryXMLFile(Element rootNode, Object[] elementList, int i)
		{
		
		Element childElement = null;
		
		int length = elementList.length;
		
		if (rootNode.getName().equals(elementList[length-1]))
			{						
			return rootNode;			
			}
		else
			{
			if (!rootNode.getChildren().isEmpty())
				{
				if ((childElement = rootNode.getChild((String)elementList[i])) != null)
					{
					
					rootNode = getRegistryXMLFile(childElement, elementList, i+1);
					}
				else
					{
					rootNode = null;					
					}
					
				}
			else
				{
				rootNode = null;
				}
			}
		return rootNode;		
		}
	
	//returns the root element of the xml file.
        /**
         * A public static method to parse a file into its basic JDOM object
         *
         * @param fileName the name of the file to be parsed
         * @param request the request containing the data
         * @return the parsed element
         * @throws PssInternalException in case of a failure
         */
        public static Element parseFile(final String fileName, RegistryRequest request) throws PssInternalException
                {
                return parseFile(changeToSpecificPath(fileName, request));
                }

        public static String changeToSpecificPath(final String fileName, RegistryRequest request) throws PssInternalException
                {
                if (request == null || request.getProxyId() == 0)
                        {
                        return fileName;
                        }
                else
                        {
                        return changeToSpecificPath(fileName, request.getProxyId());
                        }
                }

        /**
         * On the main thread only, files listed as proxy-specific are redirected into that proxy's
         * folder. The proxy prefix is inserted before "/registry/". For example, x/registry/f.xml
         * with proxy 3 becomes /x/main/registry_proxies/proxy3/registry/f.xml. Paths already under
         * a proxy folder, or with proxy id 0, stay unchanged.
         */
        public static String changeToSpecificPath(final String fileName, int porxyId) throws PssInternalException
                {
                String fileNameActual = fileName;
                if (MainThread.isMainThread() && !fileNameActual.startsWith("/main/registry_proxies/proxy")) //don't do load this on the proxy!!
                        {
                        if (RegistryProxySpecificFiles.isSpecificRegistry(fileNameActual) && porxyId != 0)
                                {
                                String replaceRegistry = "/main/registry_proxies/proxy" + Integer.toString(porxyId);
                                fileNameActual = new EnhancedString("/" + fileNameActual).replaceAll("\\","/");
                                final int registryIndex = fileNameActual.indexOf("/registry/");
                                if (registryIndex != -1)
                                        {
                                        final String startRegistryPath = fileNameActual.substring(0, registryIndex);
                                        final String endRegistryPath = fileNameActual.substring(registryIndex);
                                        fileNameActual = startRegistryPath.concat(replaceRegistry).concat(endRegistryPath);
                                        }
                                }
                        }
                return fileNameActual;
                }

	
	/**
         * A public static method to parse a file into its basic JDOM object
         *
         * @param fileName the name of the file to be parsed
         * @return the parsed element
         * @throws PssInternalException in case of a failure
         */
        public static Element parseFile(String fileName) throws PssInternalException
		{
		return parseFile(LockingEngine.get(fileName));
		}

        private static String getRegistryFilePath(File file)
          {
          //We want a startting slash but not a closing one
          return file.getAbsolutePath().substring(new File(".").getAbsolutePath().length()-1);
          }

        /**
         * A public static method to parse a file into its basic JDOM object
         *
         * @param file the file to be parsed
         * @return the parsed element
         * @throws PssInternalException in case of a failure
         */
        public static Element parseFile(SafeFile file) throws PssInternalException
		{
		
		Document doc;
		Element rootNode = null;
		try
			{
                        doc = readFile(file);
			rootNode = doc.getRootElement();
                        // Records the file a root element came from, as a path relative to the
                        // working directory, in the registry-file attribute.
                        rootNode.setAttribute(REGISTRY_FILE_ATTRIBUTE,getRegistryFilePath(file));

			}
		catch (FileNotFoundException e)
			{
			logger.log(Level.WARNING,"1000324",null,new Object[]{file.getAbsolutePath()},e);
			throw new InfraException(null,
					"Error in parseFile: file not found !");
			
			}
		catch (IOException e)
			{
			logger.log(Level.WARNING,"1000325",null,new Object[]{file.getAbsolutePath()},e);
			throw new InfraException(null,
					"Error in parseFile: Failed to close file input stream !");
	
			}
		catch (JDOMException e)
			{
			logger.log(Level.WARNING,"1000326",null,new Object[]{file.getAbsolutePath()},e);
			throw new InfraException(null,
					"Error in parseFile: Parser Failed to build file  !");
			}
		catch (Exception e) 
			{
			logger.log(Level.WARNING,"1000324",null,new Object[]{file.getAbsolutePath()},e);
			throw new InfraException(null,
					"Error in parseFile");
			}
		
		return rootNode;
		}
	
	/**
         * Add the given element into the given file.
         *
         * @param fullfileName the file's name to add to
         * @param elementName the element's name to add to the file
         * @param registryReq the request
         * @throws Exception If any error occurs while processing the request
         */
        public static void addElement(
			String fullfileName,
			String elementName,
			RegistryRequest registryReq) throws Exception
		{
		Element rootNode = null;
		Document doc = null;
		SafeFile sf = LockingEngine.get(fullfileName);
		try
			{
                        doc = readFile(sf);
			if (doc != null)
				{
				rootNode = doc.getRootElement();
				// Adds elementName as text content, not as a child element. A null document writes
				// nothing.
				rootNode.addContent(elementName);
                                writeFile(sf, rootNode, false);
				}
			}
		catch (FileNotFoundException e)
			{
			logger.log(Level.WARNING,"1000324",null,new Object[]{sf.getAbsolutePath()},e);
			throw new InfraException(null,
					"Error in parseFile: file not found .");
			}	
		}
	
	/** The build root node function builds the root node of registry xml file .
	 PARAMETERS :    fileName	- the name of the file
	 rootNodeName	- the root's node name.
	*/
	public static boolean buildRootNode(String fileName, String rootNodeName)
		{
		Element rootNode = null;
		Document doc;
		try
			{				
			// The root node set here lives only in the in-memory document; nothing is written to
			// the file.
			XmlBuilder builder = new XmlBuilder(fileName);		
			doc = builder.getDocument();
			rootNode = new Element(rootNodeName);
			doc.setRootElement(rootNode);		
			}
		catch (Exception e)
			{
			e.printStackTrace();
			return false;		
			} 		
		return true;
		}
	
	public static void fileCopy(String source_name, String dest_name)
		throws IOException
		{
		
		File         source_file = new File(source_name);
		File    destination_file = new File(dest_name);
		FileInputStream  source = null;
		FileOutputStream destination = null;
		byte[] buffer;
		int bytes_read;
		
		try
			{
			/* verifying valid file */
			if(!source_file.exists() || !source_file.isFile())
				throw new IOException("FileCopy: no such registry - source file: "
						+ source_name);
			if(!source_file.canRead())
				throw new IOException("FileCopy: registry - source file is unreadable: "
						+ source_name);
			// An existing destination must be a writable regular file. A new one needs an
			// existing, writable parent directory. Copying then overwrites in 1 KB chunks.
			if(destination_file.exists())
				{
				/* file exits control */
				if(!destination_file.isFile())
					throw new IOException("FileCopy: destination is not a file: "
							+ dest_name);
				BufferedReader in = new BufferedReader(
						new InputStreamReader(System.in));
				if(!destination_file.canWrite())
					throw new IOException("FileCopy: destination file is unwriteable: "
							+ dest_name);        
				}
			else
				{
				File parentdir = parent(destination_file);
				if(!parentdir.exists())
					throw new IOException("FileCopy: destination directory doesn't exist: "
							+ dest_name);
				if(!parentdir.canWrite())
					throw new IOException("FileCopy: destination directory is unwriteable: "
							+ dest_name);
				}
			source = new FileInputStream(source_file);
			destination = new FileOutputStream(destination_file);
			buffer = new byte[1024];
			while (true)
				{
				bytes_read = source.read(buffer);
				if (bytes_read == -1) break;
				destination.write(buffer, 0, bytes_read);
				}
			}
		finally 
			{
			if (source != null)
				{
				try 
					{
					source.close(); 
					} 
				catch (IOException e) 
					{
					;
					}
				}
			if (destination != null)
				{
				try 
					{
					destination.close(); 
					} 
				catch (IOException e) 
					{
					;
					}
				}
			}
		}
	
	/**
	 * Resolves a parent for paths without one: the filesystem root for absolute paths, otherwise
	 * the current folder.
	 */
	private static File parent(File f) 
		{
		String dirname = f.getParent();
		if (dirname == null) 
			{
			if (f.isAbsolute())
				{
				return new File(File.separator);
				}
			else 
				{
				return new File(EnhancedFile.getCurrentFolder());
				}
			}
		return new File(dirname);
		}
	
	/**
	 * This recursive function is a universal directory deleting.
	 * We first list all the folders and files found in starting directory.
	 * If that list is empty we simply delete the directory but - if contains files/directories 
	 * we recursively issue the function for each such existing entry - with itself.
	 * If the listing doesn't return anything we must be dealing with a file so it is simply deleted.
	 * @param Dir the directory to be deleted
	 * @return true if the directory is deleted, false if it can't be deleted
	 * @throws PssInternalException
	 */
	public static boolean directoryDeleter(File Dir) throws PssInternalException
		{
		File dir = Dir;
		File[] ChildrenFileList = dir.listFiles();
		int numOfChildren,i;
            
		// listFiles returns null for a file or an unreadable path. Files go through the locked
		// delete, and anything else is deleted directly.
		if (ChildrenFileList == null)
			{ //means we are dealing with a file not a directory
			try
				{               
				if(dir.isFile()) //delete if file
					{
					String Filename = dir.getAbsolutePath();
					return Utils.deleteFile(LockingEngine.get(Filename));
					}
			
				if (!dir.delete())
					{
					logger.log(Level.WARNING,"1000327",null,new Object[]{dir.getAbsolutePath()});
					throw new InfraException(null,"Cannot delete directory/file . Path is " + dir.getAbsolutePath());
					}
				} 
			catch (Exception e)
				{
				logger.log(Level.WARNING,"1000327",null,new Object[]{dir.getAbsolutePath()},e);
				return false;
				}
			Dir = null;
			return true;
			}
		else 
			{
			if ( ( numOfChildren = ChildrenFileList.length) != 0 )
				{
				for(i = 0;i<numOfChildren;i++)
					{
					//  Recursive call delete utility function to inner directories && files
					try
						{
						// A failing child aborts at once with false, leaving already deleted
						// siblings gone.
						directoryDeleter(ChildrenFileList[i]);
						}
					catch (InfraException e)
						{
						return false;
						}
					}
				}
		
			if(dir.isFile()) //delete if file
				{
				String Filename = dir.getAbsolutePath();
				try
					{
					logger.fine("Deleting file " + Filename);
                    return Utils.deleteFile(LockingEngine.get(Filename));
					} 
				catch (Exception ex)
					{
					logger.fine("Failed to deleting file " + Filename);
					return false;
					}
				}
			// Tries deleting the directory three times. After that it throws instead of looping
			// forever.
			int tries = 3;
			while (dir.exists()) 
				{
				if (tries == 0) 
					{
					logger.fine("Failed to deleting directory  " + dir.getAbsolutePath());
					throw new InfraException(null,"cannot delete folder "+dir.getAbsolutePath());
					}
				dir.delete();
				tries--;
				}
			return true;
			}
                }
	
        /**
         * <p>Write an Jdom {@link org.jdom.Element Element} into a given file while making sure
         * that there are no other writers concurrently to the file.
         * To do so the method uses the {@link com.sydalia.shared.util.locking.LockingEngine LockingEngine}
         * for acquiring a {@link com.sydalia.shared.util.locking.SafeFile SafeFile}.</p>
         * <p>When running on the main thread the written file is also protected by an
         * {@link com.sydalia.infra.registry.sync.IndicationFile IndicationFile}.</p>
         *
         * @param file A SafeFile object that represents the file where the Element should be written to
         * @param rootElement The root element Jdom Element to write to the file
         * @param emptyOutputer not used when writing the file
         * @throws Exception the exception
         */
        public static void writeFile(SafeFile file, Element rootElement, boolean emptyOutputer) throws Exception
            {
            final boolean handleIndication = MainThread.isMainThread();
            writeFile(file,rootElement,emptyOutputer,handleIndication);
            }

        /**
         * <p>Write an Jdom {@link org.jdom.Element Element} into a given file while making sure
         * that there are no other writers concurrently to the file.
         * To do so the method uses the {@link com.sydalia.shared.util.locking.LockingEngine LockingEngine}
         * for acquiring a {@link com.sydalia.shared.util.locking.SafeFile SafeFile}.</p>
         * <p>If requested the written file is also protected by an
         * {@link com.sydalia.infra.registry.sync.IndicationFile IndicationFile}.</p>
         *
         * @param file A SafeFile object that represents the file where the Element should be written to
         * @param rootElement The root element Jdom Element to write to the file
         * @param emptyOutputer not used when writing the file
         * @param addIndicationFile whether to save an indication file before and after writing
         * @throws Exception the exception
         */
        public static void writeFile(SafeFile file, Element rootElement, boolean emptyOutputer,final boolean addIndicationFile) throws Exception
                {
                final String fileName = file.getPath();
                // Synchronising on the SafeFile guards threads in this JVM, while lock() guards
                // through LockingEngine. The same order is used by every read, write and delete
                // helper.
                synchronized (file)
                    {
                    file.lock();
                    try
                            {
                            new EnhancedFile(fileName).createFoldersForFile();

                            // The indication is saved both before and after the write, so external
                            // readers can tell a write was under way.
                            if (addIndicationFile)
                                {
                                addIndication(fileName);
                                }
                            writeFileUsingTemp(rootElement, file);
                            if (addIndicationFile)
                                {
                                addIndication(fileName);
                                }
                            }
                    catch (Exception ex)
                            {
                            throw ex;
                            }
                    finally
                            {
                            file.unLock();
                            }
                    }
                }

    private static void writeFileUsingTemp(Element rootElement,final SafeFile finalFile) throws Exception
        {
        File tempFile = new File(finalFile.getAbsolutePath()+".tmp");
        new XmlPrinter(rootElement).print(tempFile);
        new LocalFilesUtility().moveFile(tempFile.getAbsolutePath(),finalFile.getAbsolutePath());
        }

        /**
         * Create an indication file for fileName. An indication file is used for external access to
         * advertise when a file is being written.
         * @param fileName The main file. It might not exist (if this is part of the process of creation), but an indication
         * will be created for it.
         * @throws PssInternalException
         */

        public static void addIndication(final String fileName) throws PssInternalException
                {
                new IndicationFile(
                        fileName + INDICATION_EXTENSION,false)
                .save();
                }
	
	
	/**
	 * A synchronized file delete
	 * @param file the file to be deleted
	 * @return true if the file is deleted, false if it can't be deleted
	 * @throws Exception
	 */
        protected static boolean deleteFile(SafeFile file) throws Exception
                {
                synchronized (file)
                    {
                    file.lock();
                    try
                            {
                            return file.delete();
                            }
                    catch (Exception ex)
                            {
                            throw ex;
                            }
                    finally
                            {
                            file.unLock();
                            }
                    }
                }

         /**
          * A synchronized file read
          * @param file the file to be read
          * @return parsed document of the file
          * @throws Exception
          */
        protected static Document readFile(SafeFile file) throws Exception
                {
                synchronized (file)
                    {
                    file.lock();
                    try
                            {
                            return new XmlBuilder(file).getDocument();
                            }
                    catch (Exception ex)
                            {
                            throw ex;
                            }
                    finally
                            {
                            file.unLock();
                            }
                    }
                }

	public static void deleteDirContent ( File Dir) throws PssInternalException
		{
			
		File[] files2Delete = null;
		int numOfFiles2Delete,i;
			
		// Deletes only direct entries. A non-empty subdirectory fails to delete and aborts the
		// rest.
		files2Delete= Dir.listFiles();
		numOfFiles2Delete = files2Delete.length;
		
		for ( i = 0; i<numOfFiles2Delete; i++ )
			{
			if (!files2Delete[i].delete())
				{
				throw new InfraException(null,"Recovery Error: fail to delete old registry temporary file !!");
                             }
			}
		}
	
	}
