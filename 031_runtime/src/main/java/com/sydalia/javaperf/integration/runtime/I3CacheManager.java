/*
 * Chooses, locks and fills a directory of copied libraries, all during class initialization. The
 * static block reads the home folders from bootstrap properties and decides whether caching is on.
 * It then locks lib/i3cache_default or claims the first free lib/i3cache_N, empties it except for
 * the lock file, and copies into it the files listed in the config file. progressInfo gathers a
 * trail of these steps for the optional info file, and a shutdown hook releases the lock.
 */
package com.sydalia.javaperf.integration.runtime;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.bootstrap.util.FolderLock;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class I3CacheManager {
	private static String DISABLE_CACHE_ARGUMENT="indepth.j2ee.disableJarCache";
	private static String ENABLE_CACHE_INFO_FILE="indepth.j2ee.enableCacheInfoFile";
	
	public static String i3Home="";
	public static String indepthJ2eeHome="";
	public static String instanceConfigHome="";

	public static boolean isPreciseComponent=true;
	
	public static final String I3CACHE_DEFAULT="i3cache_default";
	public static final String I3CACHE_CFG="i3cache.cfg";
	public static final String I3CACHE_INFO="i3cache.info";
	/**
	 * Once i3cache.info reaches this many bytes, the next write overwrites it instead of
	 * appending.
	 */
	public static final long I3CACHE_INFO_MAX_SIZE=10240L;
	
	public static File cacheDir=null;

	static Class i3CacheManagerClass;

	private static String progressInfo=""; // an informative message about the progress of the mechanism, helpful in case of a problem
	/**
	 * Initialized before the static block below, which logs through it, because static
	 * initializers run in textual order.
	 */
	private static BootstrapTrace trace = BootstrapTrace.getInstance(i3CacheManagerClass == null ? (i3CacheManagerClass = classForName("com.sydalia.javaperf.integration.runtime.I3CacheManager")) : i3CacheManagerClass);
	private static FolderLock cacheFolderLock = null; // the lock obtained by the instance upon the cacheDir

	/**
	 * Taken from indepth.j2ee.cache.config if set, else i3cache.cfg; copyCacheDir looks for it in
	 * the config folder under the home.
	 */
	private static String configFile = 
			BootstrapProperties.getInstance().getProperty("indepth.j2ee.cache.config") != null ?
					BootstrapProperties.getInstance().getProperty("indepth.j2ee.cache.config"):I3CACHE_CFG;
	static {
		setHomeDirs();
		
		try{
			if(isCacheEnabled()){
				if(indepthJ2eeHome!=null)
				{	if (isPreciseComponent) {
						// When an instance of Precise launches, we use the _default_ instead of searching for an unused instance folder
						setDefaultI3CacheDir(true);
					} else if (!ConfigManager.isJRMode() && !ConfigManager.isSslMode()) {
						// When we are in 'Precise mode' (only) we search for an unused folder
						setI3CacheDir();
					} else {
						// JR or SSL mode
						setDefaultI3CacheDir(true);
					}
					// Does nothing unless a lock was obtained, so a default folder locked by
					// another process is not cleaned or refilled.
					copyCacheDir();
					trace.log(BootstrapTraceLevel.DEBUG, "cacheDir", new Object[] { cacheDir.getPath() }); 
				}
				else
				{
					System.err.println("PSJE[ERROR] Could not set Precise home directory <I3CacheManager>");						
					progressInfo="Error, could not set Precise home directory";
				}
			} else {
				// With caching off, the default folder is still created and used, but unlocked and
				// without copying.
				setDefaultI3CacheDir(false);
				progressInfo=progressInfo + ", caching disabled";
				trace.log(BootstrapTraceLevel.DEBUG, "cacheDir disabled"); 
			}
		}catch(Throwable t){
			// Any failure falls back to the unlocked default folder. A lock taken before the
			// failure stays in cacheFolderLock and is still released by the hook.
			t.printStackTrace();
			System.err.println("An error has occured while trying to set the cache directory "+"["+t.getMessage()+"]"+" The Default cache directory will be used. <I3CacheManager>");
			try{
				setDefaultI3CacheDir(false);
			}catch(Throwable t2){
				t2.printStackTrace();
			}
		} finally {
			// Runs even after a failure, so the hook is registered and the trail can still be
			// recorded.
			registerShutdownHook();
			writeInfoFile();
		}
	}
	private static void registerShutdownHook(){
		try{  
			Runtime.getRuntime().addShutdownHook(
					new Thread(){
						public void run(){
							if(cacheFolderLock!=null){
								cacheFolderLock.release(); 
							} 
						} 
					}); 
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	/**
	 * If the property is present, caching is on unless its value is true, ignoring case. If it is
	 * absent, caching is on only when config/i3cache.cfg exists under the home, whatever
	 * configFile names.
	 */
	private static boolean isCacheEnabled(){
		String property = BootstrapProperties.getInstance().getProperty(DISABLE_CACHE_ARGUMENT);
		if(property!=null){
			boolean disableCache="true".equalsIgnoreCase(property);
			return !disableCache;
		}
		else{
			File j2eeHomeDir = new File(indepthJ2eeHome);
			File configDir = new File(j2eeHomeDir,"config");
			File i3cacheCfg = new File(configDir,I3CACHE_CFG);
			return i3cacheCfg.exists();
		}
	}

	private static void setHomeDirs() {
		instanceConfigHome=BootstrapProperties.getInstance().getProperty("indepth.j2ee.server");
		if(instanceConfigHome==null){
			// The JVM counts as a component of its own when the class in the bottom stack frame
			// starts with the package prefix tested here.
			isPreciseComponent = getMainClassMethod().startsWith("com.sydalia");
			trace.log(BootstrapTraceLevel.DEBUG, "getMainClassMethod()", new Object[] {getMainClassMethod()});
			indepthJ2eeHome = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");
		}
		else{
			//monitored JVM
			isPreciseComponent = false;
			// The home is two folders above the server path; for example, /a/b/c/d gives /a/b.
			indepthJ2eeHome = new File(instanceConfigHome).getParentFile().getParent();
		}
		trace.log(BootstrapTraceLevel.DEBUG, "indepthJ2eeHome", new Object[] {indepthJ2eeHome});
		trace.log(BootstrapTraceLevel.DEBUG, "isPreciseComponent", new Object[] {String.valueOf(isPreciseComponent)});
		if (indepthJ2eeHome != null){
			i3Home = new File(indepthJ2eeHome).getParentFile().getParent();
			trace.log(BootstrapTraceLevel.DEBUG, "i3Home", new Object[] {i3Home});	
		}
	}
	private static void setDefaultI3CacheDir(boolean lock){
		File libDir = new File(indepthJ2eeHome, "lib");
		cacheDir = new File(libDir, I3CACHE_DEFAULT);
		// Created in advance so that the lock and later copies have a folder. When locking fails,
		// cacheFolderLock stays null.
		cacheDir.mkdirs();
		progressInfo = progressInfo + I3CACHE_DEFAULT+":default";
		if(lock){
			cacheFolderLock = FolderLock.tryLock(cacheDir);
		}
	}
	private static void setI3CacheDir() throws Exception {
		File libDir = new File(indepthJ2eeHome, "lib");
		// Tries i3cache_1, i3cache_2 and so on until one is locked, or until creation fails and
		// the default is used. For example, if _1 is taken and _2 is new, the trail reads
		// i3cache_1:taken;i3cache_2:new;:free;.
		int i = 1;
		while(cacheDir == null) {
			String candidateCacheDirName = "i3cache_" + i;
			progressInfo = progressInfo + candidateCacheDirName;
			File candidateDir = new File(libDir, candidateCacheDirName);

			// test the candidate folder, if success end loop
			if (testCandidateDir(candidateDir)) {
				//Successfully took control of a folder
				break;
			} else {
				// not successful, continue
				i++;
			}
		}
	}
	private static boolean testCandidateDir(File candidateDir) {
		// if candidate folder does not exist we will try to create it and tell
		if(!candidateDir.exists()){
			// The second exists check counts a folder created at the same moment by another
			// process as success.
			if (!candidateDir.mkdirs() && !candidateDir.exists()) {
				progressInfo = progressInfo + ":cannotCreate;";
				System.err.println("I3CacheManager is unable to create folders ["+candidateDir+"], a problem of permissions ?");						
				setDefaultI3CacheDir(false); 
				return true;
			} else {
				progressInfo = progressInfo + ":new;";
			}
		}
		// A lock held elsewhere makes this candidate count as taken, and the search moves on.
		cacheFolderLock = FolderLock.tryLock(candidateDir);
		if(cacheFolderLock!=null){
			progressInfo = progressInfo + ":free;";
			cacheDir = candidateDir;
			return true;
		}else{
			progressInfo = progressInfo + ":taken;";
			return false; 
		}
	}
	
	public static File getI3CacheDir(){
		return cacheDir;
	}
	
	public static void copyCacheDir() throws Exception {
		if(cacheFolderLock == null){
			// this instance does not control any cacheDir
			return;
		}
		// In JR or SSL mode, the locked folder is neither cleaned nor refilled.
		if (!ConfigManager.isJRMode() && !ConfigManager.isSslMode()) {
			cleanCacheDir();
			
			// copy the libs into cacheDir according to the config file
			File j2eeHomeDir = new File(indepthJ2eeHome);
			File configDir = new File(j2eeHomeDir,"config");
			BufferedReader cfgReader = new BufferedReader(new FileReader(new File(configDir, configFile)));
			String line = cfgReader.readLine();
			int seperatorInx;
			while (line != null){
				// Lines have the form source -> destination; a line whose arrow is missing or at
				// position 0 is ignored.
				seperatorInx = line.indexOf("->");
				// For "a.jar -> x/a.jar" the arrow is at 6. The source is the trimmed text before
				// it, and the destination starts three characters later, skipping the arrow and
				// one space.
				if(seperatorInx>0){
					// resolving the source file
					String srcFileName = line.substring(0, seperatorInx).trim();
					srcFileName = resolveFileName(srcFileName); 
					
					// resolving the destination file
					String dstFileName = line.substring(seperatorInx + 3).trim();
					dstFileName = resolveFileName(dstFileName); 
					
					// copying the file
					copyFile(srcFileName, dstFileName);
				}
				line = cfgReader.readLine();
			}
			cfgReader.close();
		}
	}

	public static void cleanCacheDir(){
		if(cacheDir==null || cacheFolderLock == null){
			// this instance does not control any cacheDir
			return;
		}
		// cleaning cacheDir (except for the lock file)
		if(!cacheDir.exists()){
			// the cacheDir does not exist, nothing to clean
			return;
		}
		// the cacheDir does exist
		File[] preexistingFiles = cacheDir.listFiles();
		if(preexistingFiles!=null){
			for(int i=0;i<preexistingFiles.length;i++){
				// Every entry except the lock file is removed, subfolders recursively.
				if(!preexistingFiles[i].equals(cacheFolderLock.getLockFile()) ){
					deleteFolder(preexistingFiles[i]);
				}
			}
		}
	}
	private static void deleteFolder(File file){
		// Children go first because File.delete fails on a non-empty folder; listFiles returns
		// null for a plain file, which ends the recursion.
		File[] files = file.listFiles();
		if(files!=null){
			for(int i=0;i<files.length;i++){
				deleteFolder(files[i]);
			}
		}
		file.delete();
	}

	static String resolveFileName(String fileName){
		String I3_HOME_TOKEN="<i3.home>";
		String J2EE_HOME_TOKEN="<j2ee.home>";
		String I3CACHE_TOKEN="<i3cache>";

		// \Q and \E make each token match literally. Backslashes in the paths become slashes
		// because replaceAll treats a backslash in the replacement as an escape; for example, home
		// C:\x\j2ee turns <j2ee.home>/lib into C:/x/j2ee/lib.
		fileName=fileName.replaceAll("\\Q"+I3_HOME_TOKEN+"\\E", i3Home.replaceAll("\\\\", "/"));
		fileName=fileName.replaceAll("\\Q"+J2EE_HOME_TOKEN+"\\E", indepthJ2eeHome.replaceAll("\\\\", "/"));
		fileName=fileName.replaceAll("\\Q"+I3CACHE_TOKEN+"\\E", cacheDir.getPath().replaceAll("\\\\", "/"));

		return fileName;
	}

	
	public static void copyFile(String srcFileName,String dstFileName)throws Exception {
		// destination folder if does not exist -> create it
		File dstFile= new File(dstFileName);
		if(!dstFile.exists()){
			// Expects the slash form from resolveFileName; with no slash, lastIndexOf returns -1
			// and substring throws.
			String dstDirName = dstFileName.substring(0, dstFileName.lastIndexOf('/'));
			new File(dstDirName).mkdirs();
		}

		// if the source file exists -> copy it
		File srcFile = new File(srcFileName);
		// A missing source is skipped, although its destination folder has already been created.
		if(srcFile.exists()){
			FileInputStream fis = new FileInputStream(srcFile);
			FileOutputStream fos = new FileOutputStream(dstFile);  
			
			FileChannel in = fis.getChannel();    
			FileChannel out = fos.getChannel();  
			in.transferTo(0, srcFile.length(), out);   
			out.close();  
			in.close();  
			fos.close();  
			fis.close();   
		}
	}
	
	/**
	 *  This function writes the i3cache.info file into the cache directory,
	 *  the file should help us finding out who takes care of the folder and when
	 */
	private static void writeInfoFile(){
		String property = BootstrapProperties.getInstance().getProperty(ENABLE_CACHE_INFO_FILE);
		if("true".equalsIgnoreCase(property)){
			try{
				String newLine = System.getProperty("line.separator");
				File infoFile = new File(cacheDir, I3CACHE_INFO);
				BufferedWriter bw = null;
				// if the file exists and has reached I3CACHE_INFO_MAX_SIZE then overwrite otherwise append
				if(infoFile.exists() && infoFile.length()>=I3CACHE_INFO_MAX_SIZE){
					bw = new BufferedWriter(new FileWriter(infoFile, false)); // false -> overwrite
				}else{
					bw = new BufferedWriter(new FileWriter(infoFile, true)); // true -> append
				}
				// the message
				bw.write("I3CacheManager: current time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + newLine);
				bw.write("I3CacheManager: java.home: " + System.getProperty("java.home")+" java.version: "+
						System.getProperty("java.version") + newLine);
				bw.write("I3CacheManager: Main: " + getMainClassMethod() + (isPreciseComponent?" (Precise component)":" (monitored JVM)") + newLine);
				bw.write("I3CacheManager: The search for Spock: " + progressInfo + newLine);
				bw.write("================================= " + newLine);
				// close the BufferedWriter
				bw.close();
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
	}
	
	public static String getMainClassMethod(){
		StackTraceElement[] elements=(new Throwable()).getStackTrace();	
		// The last element is the bottom frame of the current thread, for example Main.main when
		// initialization runs on the main thread.
		return elements[elements.length-1].getClassName()+"."+elements[elements.length-1].getMethodName();
	}

	static Class<?> classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cfne) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cfne);
		}
	}	
}
