/*
 * Turns the collector off by loading the start-permissions file through a
 * StartPermissionsFileManager, clearing its collector flag and writing the file back. The memento
 * is registered in the audit bean first. Its description is then replaced with the manager's
 * toString, and the boolean from writeFile becomes the completion flag. Any Throwable is recorded
 * and rethrown as a CommandException.
 */
package com.sydalia.javaperf.install.commands;

import com.sydalia.javaperf.install.AbstractCommand;
import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.Command;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.CommandException;
import com.sydalia.javaperf.install.CommandMemento;
import com.sydalia.javaperf.install.Memento;
import com.sydalia.javaperf.install.utils.StartPermissionsFileManager;

import java.io.Serializable;

/**
 * Disables the Collector. This is done by updating the
 * setStartPermissions script.
 */
public class DisableCollectorCmd extends AbstractCommand {

    static final long serialVersionUID = 1L;
    
    private StartPermissionsFileManager fileManager;
    
    /**
     * Default constructor.
     */
    public DisableCollectorCmd()
		throws Exception {
		super();
    }


    /**
     * @see com.sydalia.javaperf.install.AbstractCommand#createMemento()
     */
    protected Memento createMemento() {
        CommandMemento memento = new CommandMemento(commandName);
        memento.setDescription("updating the setStartPermissions script to disable the Collector");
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
			
			// A new manager is created on each call; readFile runs before the flag change and
			// writeFile after it.
			fileManager = new StartPermissionsFileManager();
			fileManager.readFile();
			fileManager.setEnableCollector(false);
			
			memento.setDescription(fileManager.toString());
			
			boolean taskCompleted = fileManager.writeFile();
			memento.setTaskCompleted(taskCompleted);
		} catch(Throwable t) {
			cause = t;
			memento.setCause(cause);
			memento.setTaskCompleted(false);
			throw new CommandException(t.getMessage());
		}
		
		// Reached only when nothing was thrown, so fileManager here is the one just written.
		return new Result(fileManager);
	}

    /**
     * Simple data-bean for our CommandResult
     */
    public class Result implements CommandResult, Serializable {

    	static final long serialVersionUID = 1L;

    	/**
    	 * Both flags are copied as booleans at construction, so the result keeps their values from
    	 * after the update even if the manager changes later.
    	 */
    	Result(StartPermissionsFileManager fileManager) {
    		enableCollector = fileManager.isEnableCollector();
    		enableFP = fileManager.isEnableFocalPoint();
    	}

		public boolean isEnableCollector() {
			return enableCollector;
		}
		
		public boolean isEnableFP() {
			return enableFP;
		}

		private boolean enableCollector;
		private boolean enableFP;
    } // class Result

}
