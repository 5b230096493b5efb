/*
 * Builds and runs the uninstall command list for one host. execute reads INSTALLATION_TYPE, SERVER
 * and INSTANCE_ID from the input, then calls getCommands to load the list. getCommands takes the
 * list from the uninstall elements under the resource named by the input, matched on their type
 * attribute. For JECOL it first works out the host type and JVM count, from the IN DB queries or,
 * when they fail, from local files. The commands field and serverName are set during execute and
 * read by the later helpers, so execute must run before them. The chosen command names go into an
 * I3ScriptMemento, and then each command runs in order.
 */
package com.sydalia.javaperf.install.uninstaller;

import com.sydalia.javaperf.install.AbstractCommand;
import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.Command;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.CommandException;
import com.sydalia.javaperf.install.CommandFactory;
import com.sydalia.javaperf.install.I3ScriptMemento;
import com.sydalia.javaperf.install.Memento;
import com.sydalia.javaperf.install.utils.StartPermissionsFileManager;
import com.sydalia.javaperf.integration.query.InstallTypeQuery;
import com.sydalia.javaperf.integration.query.InstanceIdQuery;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * <p>
 * Title: UninstallerCommand
 * </p>
 * <p>
 * Description: Uninstaller Command
 * </p>
 */
public class UninstallerCommand extends AbstractCommand {

	/**
	 * Field serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	public static final String JECOL = "JECOL";
	public static final String FP = "FP";
	public static final String AGNOSTIC = "AGNOSTIC";
	public static final String UNKNOWN = "UNKNOWN";
	public static final String UNINSTALL_SER = "UninstallAudit.ser";
	private static Trace trace = Trace.getInstance(UninstallerCommand.class);
	/**
	 * Filled by getCommands and read by execute and getCommandNames; it stays null until a list
	 * has been loaded.
	 */
	private ArrayList commands;
	private String installationType;
	private Uninstaller uninstaller;
	/**
	 * Set by execute before getCommands runs; both IN DB lookups compare host names to it,
	 * ignoring case.
	 */
	private String serverName;
	private String instanceId;

	/**
	 * UninstallerCommand constructor
	 * 
	 * @param uninstaller
	 * @throws Exception
	 */
	public UninstallerCommand(Uninstaller uninstaller) throws Exception {
		this.uninstaller = uninstaller;
	}

	/**
	 * Generate a memento based on doIt() input.
	 * 
	 * @return A Memento
	 */
	protected Memento createMemento() {
		I3ScriptMemento memento = new I3ScriptMemento(getClass().getName());
		memento.setDescription(this.getClass().getName());
		memento.setInput(input);
		return memento;
	}

	/**
	 * Runs the uninstall commands for the configured installation type.
	 * 
	 * @return CommandResult of the last executed command
	 */
	public CommandResult execute(CommandContext commandContext, AuditBean auditor) {
		I3ScriptMemento memento = (I3ScriptMemento) createMemento();
		CommandResult commandResult = null;
		boolean done = true;

		try {
			trace.log(TraceLevel.DEBUG, "doIt()");
			// The memento is added to the auditor before any work, so a run that fails still
			// leaves its record.
			auditor.addMemento(memento);

			installationType = input.getString("INSTALLATION_TYPE");
			serverName = input.getString("SERVER");
			instanceId = input.getString("INSTANCE_ID");

			// attempt to get the commands
			if (installationType != null && installationType.equalsIgnoreCase(FP)) { // FP
				getCommands(FP);
			} else if (installationType != null && installationType.equalsIgnoreCase(JECOL)) { // JECOL
				getCommands(JECOL);
			}

			// An INSTALLATION_TYPE other than FP or JECOL in any case, or a null one, means
			// getCommands is never called, so commands stays null and the run fails here.
			if (commands == null) {
				throw new Exception("Uninstall Failed: unable to read list of commands from InstallerResources.xml");
			}

			// save the commands
			memento.setCommandNames(getCommandNames());

			// processing all commands
			for (int idx = 0; idx < commands.size(); idx++) {
				AbstractCommand cmd = (AbstractCommand) commands.get(idx);
				// All commands share one command auditor and run in list order. An exception from
				// any of them ends the loop, so the rest are skipped and the result of the last
				// finished command is kept.
				commandResult = cmd.execute(commandContext, memento.getCommandAuditor());
			} // ends for loop

		} catch (CommandException e) {
			// A CommandException only marks the task as not completed; any other Throwable is also
			// stored on the memento as its cause.
			done = false;
		} catch (Throwable cause) {
			memento.setCause(cause);
			done = false;
		} finally {
			memento.setTaskCompleted(done);
		}

		// Null if the run failed before any command finished.
		return commandResult;
	}

	/**
	 * Method getCommandNames
	 * 
	 * @return ArrayList
	 */
	private ArrayList getCommandNames() {
		// Names come back in the same order as commands; the list is empty when commands is null.
		ArrayList commandNames = new ArrayList();
		if (commands != null) {
			for (int idx = 0, size = commands.size(); idx < size; idx++) {
				AbstractCommand cmd = (AbstractCommand) commands.get(idx);
				commandNames.add(cmd.getCommandName());

				trace.log(TraceLevel.DEBUG, "getCommandNames(): name=" + cmd.getCommandName());
			} // ends for loop
		} // ends if
		return commandNames;
	}

	/**
	 * Method getCommands
	 * 
	 * @param installationType
	 *            eg. supported installations are FP, JECOL
	 * 
	 * @throws Exception
	 * @return ArrayList
	 */
	private ArrayList getCommands(String installationType) throws Exception {
		String resourceName = input.getString("resource");

		// The resource input names a child of the uninstaller's root element, and each of its
		// uninstall children carries a type attribute.
		Element uninstallerResource = uninstaller.getRootElement0().getChild(resourceName);
		Element commandsElement = null;

		trace.log(TraceLevel.DEBUG, "installationType=" + installationType + " resource=" + uninstallerResource.getName());

		List children = uninstallerResource.getChildren("uninstall");

		trace.log(TraceLevel.INFO, "enter_method", new String[] { "getCommands()", installationType });
		// Any value other than FP takes the host-inspection path, although execute calls this only
		// with JECOL.
		if (!installationType.equalsIgnoreCase(FP)) { // JECOL
			String hostType = null;
			int numberOfJVMs = 0;

			// first check the IN DB
			hostType = getINDBInstallType();
			trace.log(TraceLevel.INFO, "IN_DB_RESULT", new String[] { "hostType", hostType });
			numberOfJVMs = getINDBJVMCount();
			trace.log(TraceLevel.INFO, "IN_DB_RESULT", new String[] { "numberOfJVMs", "" + numberOfJVMs });

			// An UNKNOWN host type cannot pick the last-apptier commands, so with one JVM it is
			// rejected here along with a null one.
			if (hostType == null || numberOfJVMs < 1 || numberOfJVMs == 1 && UNKNOWN.equals(hostType)) {
				throw new Exception("Unable to determine what is installed on this server.");
			}

			String installType = null;
			// For example, 3 JVMs give APPTIER_AGNOSTIC whatever the host type. One JVM with
			// hostType "JECOL" gives APPTIER_JECOL, and one with "FP" or "AGNOSTIC" gives
			// APPTIER_FP. The test below is case-sensitive, so an override of "jecol" also gives
			// APPTIER_FP.
			if (numberOfJVMs > 1) {
				installType = JECOLCmdAttribute.APPTIER_AGNOSTIC;
			} else if (numberOfJVMs == 1) {
				if (hostType.equals(UninstallerCommand.JECOL)) {
					installType = JECOLCmdAttribute.APPTIER_JECOL;
				} else {
					installType = JECOLCmdAttribute.APPTIER_FP;
				}
			}

			// The first uninstall element whose type matches, ignoring case, wins and its list is
			// returned at once.
			for (int idx = 0, size = children.size(); idx < size; idx++) {
				Element element = (Element) children.get(idx);
				if (element.getAttributeValue("type").equalsIgnoreCase(installType)) {
					commandsElement = element.getChild("commands");
					commands = CommandFactory.getCommands(commandsElement, input);
					return commands;
				} // ends if
			}

			// Reached only when no element matched, so commandsElement is still null.
			commands = CommandFactory.getCommands(commandsElement, input);
		} else { // ends if (!installationType.equalsIgnoreCase(FP))
			if (children != null) {
				for (int idx = 0, size = children.size(); idx < size; idx++) {
					Element element = (Element) children.get(idx);
					// On the FP path the type attribute is matched against the argument itself,
					// and the first match wins.
					if (element.getAttributeValue("type").equalsIgnoreCase(installationType)) {
						commandsElement = element.getChild("commands");
						break;
					} // ends if
				} // ends for loop
			} // ends if (children != null)

			commands = CommandFactory.getCommands(commandsElement, input);
		} // ends else if (!installationType.equalsIgnoreCase(FP))

		return commands;
	}

	private int getINDBJVMCount() {
		// The query path starts at 0 and adds one for each je whose host matches serverName,
		// ignoring case. For example, two matching je's give 2.
		int jvmCount = 0;
		try {
			// An override in the input skips the query entirely. A value that is not a number
			// gives 0, which getCommands rejects.
			String overrideJvmCount = input.getString("INDEPTH.J2EE.INSTALLER.JVMCOUNT");
			if (overrideJvmCount != null) {
				trace.log(TraceLevel.DEBUG, "indepth.j2ee.installer.jvmcount=" + overrideJvmCount);
				try {
					jvmCount = Integer.parseInt(overrideJvmCount);
				} catch (NumberFormatException nfe) {
					jvmCount = 0;
				}
				return jvmCount;
			} else {
				InstanceIdQuery query = new InstanceIdQuery("je");
				query.invokeQuery();
				Iterator iter = query.getInstances();
				// iterate through the list of je's and find how many are on
				// this host
				while (iter != null && iter.hasNext()) {
					InstanceIdQuery.Instance je = (InstanceIdQuery.Instance) iter.next();
					if (je.getHostName().equalsIgnoreCase(serverName)) {
						jvmCount++;
					}
				}
			}
		} catch (Throwable t) {
			// If the query fails for any reason, the count becomes the number of server children
			// of the root of config/servers.xml under the J2EE home. That file is parsed with
			// external entities turned off, and a failure there also gives 0.
			trace.log(TraceLevel.INFO, "unable to query IN DB, reading servers.xml for count");
			try {
				jvmCount = 0;

				File serversXML = new File(uninstaller.getIndepthJ2EEHome(), "config/servers.xml");
				SAXBuilder sax = new SAXBuilder();
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = sax.build(serversXML);

				if (doc != null) {
					List jvms = doc.getRootElement().getChildren("server");
					if (jvms != null) {
						jvmCount = jvms.size();
					}
				}
			} catch (Throwable e1) {
				jvmCount = 0;
			}
		}
		trace.log(TraceLevel.DEBUG, "jvm count=" + jvmCount);
		return jvmCount;
	}

	private String getINDBInstallType() {
		boolean isJECol = false;
		boolean isFocalPoint = false;
		try {
			// An override is returned as it stands, without checking it against FP or JECOL.
			String overrideInstallType = input.getString("INDEPTH.J2EE.INSTALLER.INSTALLTYPE");
			if (overrideInstallType != null) {
				trace.log(TraceLevel.DEBUG, "indepth.j2ee.installer.installtype=" + overrideInstallType);
				return overrideInstallType;
			} else {
				InstallTypeQuery query = new InstallTypeQuery();
				query.invokeQuery();
				Iterator hostIter = query.getHostsIterator();

				while (hostIter != null && hostIter.hasNext()) {
					InstallTypeQuery.HostType ht = (InstallTypeQuery.HostType) hostIter.next();
					if (ht.getHost().equalsIgnoreCase(serverName)) {
						// Every row for this host is scanned, so a host listed once as FP and once
						// as JECOL sets both flags and is reported as AGNOSTIC.
						if (UninstallerCommand.FP.equalsIgnoreCase(ht.getType())) {
							isFocalPoint = true;
						} else if (UninstallerCommand.JECOL.equalsIgnoreCase(ht.getType())) {
							isJECol = true;
						}
					}
				}

				// if we have not found what is on this server, throw exception
				// to read startup.permissions.txt
				if (isJECol || isFocalPoint) {
					// do nothing
				} else {
					// Thrown only so that the catch below falls back to the start permissions
					// file.
					throw new Exception("Unable to Determine hosttype");
				}
			}
		} catch (Throwable t) {
			// The fallback always assumes JECOL, and the file's focal point flag adds FP, which
			// gives AGNOSTIC. A file that cannot be read gives UNKNOWN instead.
			isJECol = true;
			StartPermissionsFileManager startPermissionsFileManager = new StartPermissionsFileManager();
			if (!startPermissionsFileManager.readFile()) {
				return UNKNOWN;
			}

			isFocalPoint = startPermissionsFileManager.isEnableFocalPoint();
		}

		trace.log(TraceLevel.DEBUG, "isJECOL=" + isJECol + " isFP=" + isFocalPoint);

		if (isJECol && isFocalPoint) {
			return UninstallerCommand.AGNOSTIC;
		} else if (isJECol) {
			return UninstallerCommand.JECOL;
		} else if (isFocalPoint) {
			return UninstallerCommand.FP;
		}

		return null;
	}
}
