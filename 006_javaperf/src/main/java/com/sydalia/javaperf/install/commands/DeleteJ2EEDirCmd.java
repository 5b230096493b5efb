/*
 * Empties the directory named by the indepth.j2ee.home bootstrap property but keeps a fixed set of
 * files. execute registers a memento in the audit bean, then deleteAllDirs lists the top-level
 * entries, builds the kept-file paths with version strings, and removes each entry depth-first
 * through deleteFile. Entries that fail for unexpected reasons are collected in failedDirs and
 * returned in a Result. The kept files are scheduled for deletion when the JVM exits.
 */
package com.sydalia.javaperf.install.commands;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.install.AbstractCommand;
import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.Command;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.CommandException;
import com.sydalia.javaperf.install.CommandMemento;
import com.sydalia.javaperf.install.Memento;
import com.sydalia.javaperf.util.Version;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/***
 * Deletes the J2EE directory specified in the configuration file
 *
 */
public class DeleteJ2EEDirCmd extends AbstractCommand{

    static final long serialVersionUID = 1L;

    /**
     * Paths relative to j2eeHome that deleteFile leaves in place; deleteAllDirs rewrites their
     * "0000" and "0.0.0" sequences with version strings before using them.
     */
    String[] dontDeleteFiles = {
        "installed/release_0.0.0/plugins/com.sydalia.javaperf.lib.io_0.0.0.0000/lib/plugin.jar",
        "installed/release_0.0.0/plugins/com.sydalia.javaperf.lib.util_0.0.0.0000/lib/plugin.jar",
        "installed/release_0.0.0/plugins/com.sydalia.javaperf.lib.xml_0.0.0.0000/lib/plugin.jar",
        "installed/release_0.0.0/plugins/com.sydalia.javaperf.trace_0.0.0.0000/lib/plugin.jar",
        "installed/release_0.0.0/plugins/org.apache.xalan_2.x/lib/xalan.jar",
        "installed/release_0.0.0/plugins/org.apache.xerces_2.7.1/lib/xercesImpl.jar",
        "installed/release_0.0.0/plugins/org.apache.xerces_2.7.1/lib/xml-apis.jar",
        "installed/release_0.0.0/plugins/org.exolab.castor_0.9.2/lib/castor.jar",
        "lib/libPreciseLog.so",
			"lib/libPreciseLog.sl",
			"lib/ext/indepthj2eeext.jar",
			"lib/i3cache/lib/jaxp.jar",
			"lib/i3cache/lib/jdom.jar",
			"lib/i3cache/lib/jlogger.jar",
			"lib/i3cache/lib/xercesImpl.jar",
			"lib/i3cache/lib/xml-apis.jar",
			"lib/i3cache/ps/ps_in_Util_backward_compatible.jar"
    };
/**
 * Version-substituted copies of dontDeleteFiles, rebuilt on each deleteAllDirs call and read by
 * deleteFile, so they must be built before any deletion starts.
 */
StringBuffer[] dontDeleteFilesSB;

    /**
     * Top-level names the listing filter skips, but only when the entry is a directory; a plain
     * file named install is still deleted.
     */
    String[] dontDeleteDirectories = {"install"};
	/**
	 * Outcomes of deleteFile; when a directory merges its children's outcomes, an unexpected
	 * failure outranks an expected keep, which outranks DELETED.
	 */
	private static final byte DELETED = 0;
	private static final byte UNEXPECTED_UNDELETABLE = 1;
	private static final byte EXPECTED_UNDELETABLE = 2;

    private File j2eeHome = new File(BootstrapProperties.getInstance().getProperty("indepth.j2ee.home"));

    private File[] dirs;
    private ArrayList failedDirs;


    /**
     * Default constructor.
     */
    public DeleteJ2EEDirCmd()
		throws Exception {
        super();
    }


    /**
     * @see com.sydalia.javaperf.install.AbstractCommand#createMemento()
     */
    protected Memento createMemento() {
        CommandMemento memento = new CommandMemento(commandName);
        StringBuffer desc = new StringBuffer();

        desc.append("deleting the following directory, ");
        desc.append(BootstrapProperties.getInstance().getProperty("indepth.j2ee.home"));

        memento.setDescription(desc.toString());
        return memento;
    }

   /**
	 * @see com.sydalia.javaperf.install.AbstractCommand#execute(com.sydalia.javaperf.install.CommandContext, com.sydalia.javaperf.install.AuditBean)
	 */
	public Command.CommandResult execute(CommandContext input, AuditBean auditBean)
			throws CommandException {
		Memento memento = createMemento();

		try {
			// The memento is registered before any deletion, so the audit bean holds a record even
			// if the work throws.
			auditBean.addMemento(memento);

			boolean taskCompleted = deleteAllDirs();
			memento.setTaskCompleted(taskCompleted);
		}
		catch(Throwable t) {
			cause = t;
			memento.setCause(cause);
			memento.setTaskCompleted(false);
			throw new CommandException(t.getMessage());
		}

		return new Result(failedDirs);
	}

    /**
     * Deletes all dirs found in the top level of the PreciseJ2EEHome dir that aren't in the dontDeleteDirectories array
     */
    protected boolean deleteAllDirs() {
    	dirs = j2eeHome.listFiles(new FilenameFilter(){
    		public boolean accept(File dir, String name) {
    			for(int i=0; i<dontDeleteDirectories.length; i++){
    				if(name.equals(dontDeleteDirectories[i]) && new File(dir, name).isDirectory()){
    					return false;
    				}
    			}
    				return true;
    		}
    	});

        failedDirs = new ArrayList(dirs != null ? dirs.length : 0);
        int loc=-1;
        // The first "0000" becomes Version.getVersion(), then up to two "0.0.0" sequences become
        // Version.get3DigitVersion(); for release_0.0.0/.../io_0.0.0.0000/..., the trailing "0000"
        // is replaced first, then release_0.0.0, then the remaining io_0.0.0.
        dontDeleteFilesSB = new StringBuffer[dontDeleteFiles.length];
        for(int i=0;i<dontDeleteFiles.length;i++){
        	dontDeleteFilesSB[i] = new StringBuffer(dontDeleteFiles[i]);
			loc = dontDeleteFilesSB[i].indexOf("0000");
			if (loc != -1)	dontDeleteFilesSB[i].replace(loc,loc+4,Version.getVersion());
			loc = dontDeleteFilesSB[i].indexOf("0.0.0");
			if (loc != -1){
				dontDeleteFilesSB[i].replace(loc,loc+5,Version.get3DigitVersion());
				loc = dontDeleteFilesSB[i].indexOf("0.0.0");
				if (loc != -1){
					dontDeleteFilesSB[i].replace(loc,loc+5,Version.get3DigitVersion());
				}
			}
        }
		int i=0;

		// Only UNEXPECTED_UNDELETABLE counts as a failure; top-level entries kept on purpose are
		// not reported.
		for ( ; dirs != null && i < dirs.length; i++) {
            if(deleteFile(dirs[i]) == UNEXPECTED_UNDELETABLE){
        		failedDirs.add(dirs[i].toString());
            }
        }
		// Kept files are not removed now but registered with deleteOnExit, so they go only when
		// the JVM shuts down normally.
		for(int ii=0;ii<dontDeleteFilesSB.length;ii++){
			File deleteMe = new File(j2eeHome,dontDeleteFilesSB[ii].toString());
			deleteMe.deleteOnExit();
		}

        if(failedDirs.size() == 0) {
			return true;
        }

        return false;
    }

    /**
     * Works depth-first: a directory's children are handled first, and the directory itself is
     * deleted only if every child reported DELETED. A directory that cannot be listed counts as an
     * unexpected failure.
     */
    private byte deleteFile(File file){
    	byte result = DELETED;
    	if(file.isDirectory()){
    		File[] files = file.listFiles();
    		if(files == null)
    			return UNEXPECTED_UNDELETABLE;
    		for(int i=0; i < files.length; i++) {
				byte loop_result = deleteFile(files[i]);
				if(loop_result==UNEXPECTED_UNDELETABLE)
					result = UNEXPECTED_UNDELETABLE;
				else if(loop_result==EXPECTED_UNDELETABLE && result!=UNEXPECTED_UNDELETABLE)
					result = EXPECTED_UNDELETABLE;
			}
		} else {	// it's a file
			// A plain file becomes EXPECTED_UNDELETABLE when it matches a kept path, which leaves
			// it in place without counting as a failure.
			for(int ii=0;ii<dontDeleteFilesSB.length;ii++){
				if(file.equals(new File(j2eeHome,dontDeleteFilesSB[ii].toString())))
					result = EXPECTED_UNDELETABLE;
				else if((new StringBuffer().append(j2eeHome).append(File.pathSeparator).append(dontDeleteFilesSB[ii].toString()).toString()).startsWith(file.toString()))
					result = EXPECTED_UNDELETABLE;
			}
		}
		// A delete that returns false turns an otherwise DELETED entry into
		// UNEXPECTED_UNDELETABLE.
		if(result == DELETED && !file.delete()) {
			result = UNEXPECTED_UNDELETABLE;
		}
		return result;
	}


    /**
     * Simple data-bean for our CommandResult
     */
    public class Result implements CommandResult, Serializable {

    	static final long serialVersionUID = 1L;

    	Result(List failedDirs){
    		this.failedDirs.clear();
    		this.failedDirs.addAll(failedDirs);

    	}

    	public List getFailedDirs() {
    	   return failedDirs;
    	}

    	private List failedDirs = new ArrayList();

    } // class Result
}
