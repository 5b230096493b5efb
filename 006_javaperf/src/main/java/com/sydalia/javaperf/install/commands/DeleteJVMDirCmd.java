/*
 * Deletes the config directory of one JVM instance under the indepth.j2ee.home property, using
 * deleteDir inherited from DeleteDirCmd. The instance ID comes from INSTANCE_ID in the inherited
 * input field rather than the input parameter, and the returned Result carries that ID. Any
 * Throwable is stored in the memento and rethrown as a CommandException with its message.
 */
package com.sydalia.javaperf.install.commands;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.Command;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.CommandException;
import com.sydalia.javaperf.install.CommandMemento;
import com.sydalia.javaperf.install.Memento;

import java.io.File;
import java.io.Serializable;

/**
 * Deletes the IndepthEE JVM directory specified in the configuration file
 *
 */
public class DeleteJVMDirCmd extends DeleteDirCmd {

    static final long serialVersionUID = 1L;
    
    /**
	 * @throws Exception
	 */
	public DeleteJVMDirCmd()
		throws Exception {
		super();
	}
    
    private String jvmId;
    private File jvmDir;
    
    /**
     * @see com.sydalia.javaperf.install.AbstractCommand#createMemento()
     */
    protected Memento createMemento() {
        // No description is set here; execute sets it once it knows whether a directory applies.
        CommandMemento memento = new CommandMemento(commandName);

        return memento;
    }

	/**
	 * @see com.sydalia.javaperf.install.AbstractCommand#execute(com.sydalia.javaperf.install.CommandContext, com.sydalia.javaperf.install.AuditBean)
	 */
	public Command.CommandResult execute(CommandContext input, AuditBean auditBean)
			throws CommandException {
		Memento memento = createMemento();

		try {
			auditBean.addMemento(memento);

			jvmId = this.input.getString("INSTANCE_ID");			
			// IDs ending in _TEMPLATE have no directory, so nothing is deleted and the step is
			// marked complete.
			if (jvmId.endsWith("_TEMPLATE")) {
				memento.setDescription("Cluster " + jvmId + " no directory");
				memento.setTaskCompleted(true);
			} else {
				// For an ID such as jvm1, the target is <home>/config/jvm1.
				jvmDir = new File(BootstrapProperties.getInstance().getProperty("indepth.j2ee.home"),"config" + File.separator + jvmId);
	
				memento.setDescription("deleting the " + jvmDir + " directory");
	
				boolean taskCompleted = deleteDir(jvmDir);
				memento.setTaskCompleted(taskCompleted);
			}
		} catch(Throwable t) {
			cause = t;
			memento.setCause(cause);
			memento.setTaskCompleted(false);
			throw new CommandException(t.getMessage());
		}
		
		return new Result(jvmId);
	}

    /**
     * Simple data-bean for our CommandResult
     */
    public class Result implements CommandResult, Serializable {

    	static final long serialVersionUID = 1L;

    	Result(String jvmId) {
    		this.jvmId = jvmId;
    	}

    	public String getJvmId() {
    	   return jvmId;
    	}

    	private String jvmId;
    } // class Result

}
