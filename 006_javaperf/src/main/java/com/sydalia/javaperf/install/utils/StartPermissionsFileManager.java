/*
 * Reads and writes a small start script in the bin directory under the J2EE home that sets
 * ENABLE_COLLECTOR and ENABLE_FOCALPOINT to 0 or 1. Construction fixes the home directory and
 * detects Windows from os.name, which decides both the file name and the script syntax. readFile
 * parses an existing script into the two boolean fields, and the setters can change them.
 * writeFile then regenerates the whole file from those fields through getContent. Both I/O methods
 * report failure through their boolean result and stderr rather than by throwing.
 */
package com.sydalia.javaperf.install.utils;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

public class StartPermissionsFileManager {
	/**
	 * Rebuilt from scratch on every getContent call, so it only ever holds the last generated
	 * script text.
	 */
	private StringBuffer content; //file contents 
	
	private boolean windowsServer;
	private boolean enableCollector;
	private boolean enableFocalPoint;
	
	public StartPermissionsFileManager(){
		init();
	}
	
	/**
	 * Field initializers run before this body, so the passed home replaces the property value
	 * before init derives i3Home from it.
	 */
	public StartPermissionsFileManager(String indepthJ2EEHome){
		INDEPTH_J2EE_HOME = indepthJ2EEHome;
		init();
	}
	
	private void init(){
		// A substring check on os.name; the result picks both the .bat or .sh extension and the
		// set-style or export-style script content.
		windowsServer = (BootstrapProperties.getInstance().getProperty("os.name").indexOf("Windows") != -1);
		// Two levels above the J2EE home; readFile looks for the extracted distribution marker
		// beneath this directory.
		i3Home = new File(INDEPTH_J2EE_HOME + File.separator + ".." + File.separator + "..");
	}
	
	/**
	 * Overwrites any existing file at getFileName with a script built from the current flags. Any
	 * failure, such as a missing bin directory, is logged and yields false.
	 */
	public boolean writeFile(){
		FileOutputStream fos = null;
		boolean success = false;
		String file = getFileName();
		try {
			// file output stream
			fos = new FileOutputStream(new File(file));
					
			// content to bytes
			byte[] cb = getContent();
				
			// write out	
			fos.write(cb);
			fos.flush();
			success = true;
		}
		catch(Throwable t){
			System.err.println("writeFile(): "+t.getMessage());
			t.printStackTrace(System.err);
			success = false;
		}
		
		finally {
			if(fos != null){
				// A failure while closing is only logged and does not change the returned result.
				try{ fos.close(); } catch(Throwable t){ System.err.println("writeFile(): error closing outputstream " + t.getMessage()); t.printStackTrace(System.err); }
			}
		}
		
		return success;
	}
	
	/**
	 * A flag whose line is absent keeps its previous value, whether the default false or a
	 * setter's value. If several lines match, the last one wins.
	 */
	public boolean readFile(){
		BufferedReader reader = null;
		boolean success = false;
		String file = getFileName();
		File colExtracted = new File(i3Home, COL_EXTRACTED);
		File fpExtracted = new File(i3Home, FP_EXTRACTED);
		try {
			FileReader fileReader = new FileReader(new File(file)); 
			reader = new BufferedReader(fileReader);
			String line = null;
			
			while( (line = reader.readLine()) != null){
				if(line.indexOf("ENABLE_COLLECTOR=") != -1 ){
					// Only a line ending exactly in =1 enables the flag: "set ENABLE_COLLECTOR=1"
					// gives true, while "=0" or "=1 " with a trailing space gives false.
					if(line.endsWith("=1") ){
						enableCollector = true;
					}else{
						enableCollector = false;
					}
				}else if(line.indexOf("ENABLE_FOCALPOINT=") != -1){
					// The FocalPoint flag is also set to true when the extracted FocalPoint marker
					// exists under i3Home, whatever value the line holds.
					if(line.endsWith("=1") || fpExtracted.exists() ){
						enableFocalPoint = true;
					}else{
						enableFocalPoint = false;
					}
				}
			}
			
			success = true;
		}
		catch(Throwable t){
			System.err.println("readFile(): "+t.getMessage());
			t.printStackTrace(System.err);
			success = false;
		}
		finally{
			if(reader != null){
				try{ reader.close(); } catch(Throwable t){ System.err.println("readFile(): error closing input stream " + t.getMessage()); t.printStackTrace(System.err); }
			}
		}
		
		return success;
	}
	
	/**
	 * On Windows this produces two set lines. Otherwise it produces a sh script that assigns both
	 * variables and then exports them, with no separator after the last export line. The bytes use
	 * the platform default charset.
	 */
	private byte[] getContent(){
		content = new StringBuffer();
		if(windowsServer){
			content.append("set ENABLE_COLLECTOR=");
			if( enableCollector ){
				content.append("1");		
			}else{
				content.append("0");
			}
			content.append(BootstrapProperties.getInstance().getProperty("line.separator"));
			
			content.append("set ENABLE_FOCALPOINT=");
			if( enableFocalPoint ){
				content.append("1");
			}else{
				content.append("0");
			}
			content.append(BootstrapProperties.getInstance().getProperty("line.separator"));
		}else{
			content.append("#!/bin/sh");
			content.append(BootstrapProperties.getInstance().getProperty("line.separator"));
			content.append("ENABLE_COLLECTOR=");
			if( enableCollector ){
				content.append("1");		
			}else{
				content.append("0");
			}
			content.append(BootstrapProperties.getInstance().getProperty("line.separator"));
			
			content.append("ENABLE_FOCALPOINT=");
			if( enableFocalPoint ){
				content.append("1");
			}else{
				content.append("0");
			}
			content.append(BootstrapProperties.getInstance().getProperty("line.separator"));
			
			content.append("export ENABLE_COLLECTOR");
			content.append(BootstrapProperties.getInstance().getProperty("line.separator"));
			
			content.append("export ENABLE_FOCALPOINT");
		}
		
		return content.toString().getBytes();
	}
	
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("file="+getFileName());
		buf.append(NEWLINE);
		buf.append("enableCollector="+enableCollector);
		buf.append(NEWLINE);
		buf.append("enableFocalPoint="+enableFocalPoint);
		buf.append(NEWLINE);
		
		return buf.toString();
	}
	
	public String getFileName(){
		// For example, a home of /opt/ij on a non-Windows server gives
		// /opt/ij/bin/setStartPermissions.sh.
		String file = INDEPTH_J2EE_HOME + File.separator + "bin" + File.separator + FILE_NAME;
		if( windowsServer ){
			file = file + WIN_EXT;
		}else{
			file = file + UNIX_EXT;
		}
		return file;
	}

	public boolean isEnableCollector() {
		return enableCollector;
	}

	public boolean isEnableFocalPoint() {
		return enableFocalPoint;
	}

	public void setEnableCollector(boolean b) {
		enableCollector = b;
	}

	public void setEnableFocalPoint(boolean b) {
		enableFocalPoint = b;
	}

	public boolean isWindowsServer() {
		return windowsServer;
	}

	public void setWindowsServer(boolean b) {
		windowsServer = b;
	}

	/**
	 * Initialized from BootstrapProperties before any constructor body runs; the one-argument
	 * constructor then overwrites it.
	 */
	private String INDEPTH_J2EE_HOME = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");
	private File i3Home;
	private final String NEWLINE	= BootstrapProperties.getInstance().getProperty("line.separator");
	private final String FILE_NAME	= "setStartPermissions";
	private final String WIN_EXT	= ".bat";
	private final String UNIX_EXT	= ".sh";
	private static final String FP_EXTRACTED = "distribution" + File.separator + "psje_fp_ALL.zip_extracted";
	private static final String COL_EXTRACTED = "distribution" + File.separator + "psje_collector_ALL.zip_extracted";
	
	/**
	 * Round trip: writes both flags as 1, then reads them back with a fresh instance that uses the
	 * same home property. The System.exit call in finally ends the JVM on every path.
	 */
	public static void main(String[] args) {
		try{
			StartPermissionsFileManager spfm = new StartPermissionsFileManager();
			spfm.setEnableCollector(true);
			spfm.setEnableFocalPoint(true);
			if( spfm.writeFile() ){
				System.out.println("File Written");
				StartPermissionsFileManager spfm2 = new StartPermissionsFileManager();	
				spfm2.readFile();
				System.out.println("enableCollector="+spfm2.isEnableCollector());
				System.out.println("enableFocalPoint="+spfm2.isEnableFocalPoint());
			}else{
				System.out.println("Failed to write file");
			}
		}
		catch(Throwable t){
			System.err.println(t.getMessage());
			t.printStackTrace(System.err);
		}
		finally{
			System.exit(0);
		}

	}

}
