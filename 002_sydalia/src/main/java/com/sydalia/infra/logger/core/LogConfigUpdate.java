/*
 * Adds or removes a per-logger debug configuration in the registry on request. serverClassFunction
 * reads the request XML, and doWork picks create or delete from the action child. Each path edits
 * the loggers subtree, clears the local c-logger cache directory, then calls sync. Create starts
 * from the default-<type> template, sets the level, chooses a formatter and file name, and appends
 * a file handler. Delete checks the name and removes that subtree.
 */
package com.sydalia.infra.logger.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.logger.TraceFormatter;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Verifier;

public class LogConfigUpdate implements ServerClassInterface {

	public static final String SERVICE_ID = "in-update-logger-conf";
	public static final String LOGGER_NAME = "logger-name";
	public static final String LOGGER_TYPE = "logger-type";
	public static final String LOGGER_LEVEL = "logger-level";
	public static final String FILE_NAME = "file-name";
	public static final String FORMATTER = "formatter";
	public static final String ACTION = "action";
	public static final String CREATE = "create";
	public static final String DELETE = "delete";

	public void serverClassFunction(ServerClassDataInterface data)
			throws Exception {

		Document in = data.getXml();
		doWork(in);

		// Any exception from doWork propagates, so this OK reply is put only on success.
		Document out = new Document(new Element("OK"));
		data.putXml(out);

	} // serverClassFunction()

	private void doWork(Document doc) throws PssInternalException {
		Element main = doc.getRootElement();
		String loggerName = main.getChildText(LOGGER_NAME);
		// The action child must be present; it is matched without regard to case, so CREATE and
		// create both select the create path.
		String action = main.getChildText(ACTION);

		if (action.equalsIgnoreCase(CREATE)) {
			String loggerType = main.getChildText(LOGGER_TYPE);
			String loggerLevel = main.getChildText(LOGGER_LEVEL);
			String fileName = main.getChildText(FILE_NAME);
			String formatter = main.getChildText(FORMATTER);
			addDebugLogger(loggerName, loggerLevel, loggerType, fileName,
					formatter);
		} // if
		else if (action.equalsIgnoreCase(DELETE)) {
			removeDebugLogger(loggerName);
		} // else if
		else {
			throw new InfraException(null, "unknown logger action (" + action
					+ ")");
		} // else

	} // doWork()

	/**
	 * addDebugLogger
	 * 
	 * @param loggerName -
	 *            name of the logger
	 * @param level -
	 *            logger level
	 * @param loggerType -
	 *            logger type, selects the "default-" settings to start from
	 * @param fileName -
	 *            if null or empty the logger name is used, if "same" the
	 *            shared file is used, otherwise the given file name
	 * @param formatter -
	 *            if null or empty TraceFormatter is used
	 */
	public static void addDebugLogger(String loggerName, String level,
			String loggerType, String fileName, String formatter)
			throws PssInternalException {
		// The logger type selects the template, e.g. type c reads the loggers/default-c tree.
		String defaultPath = "/registry/products/infrastructure/logger/settings/loggers/default-"
				+ loggerType;

		Element main = QuickRegistry.getTree(defaultPath);
		// The template root is renamed to the logger name so the tree written below carries that
		// name; the template must contain a level child.
		main.setName(loggerName);
		main.getChild("level").setText(level);
		if (new EnhancedString(formatter).isEmptyOrNull()) {
			// Resolves the TraceFormatter class once and caches it in traceFormatterClass; the
			// component type of an empty TraceFormatter array is that class.
			Class c = traceFormatterClass;
            if (c == null)
            {		
                c = ((new TraceFormatter[0]).getClass().getComponentType());
				traceFormatterClass = c;
            }
			formatter = c.getName();
			// Type c, in any case, gets the short name TraceFormatter instead of the fully
			// qualified class name.
			if (loggerType.equalsIgnoreCase("c"))
				formatter = "TraceFormatter";

		} // if

		boolean useSameFile = false;
		String file = null;
		// With an empty or null fileName, logger foo writes to %r/logs/%q/foo.trc; "same" uses %l
		// and drops the template's existing .trc handler.
		if (new EnhancedString(fileName).isEmptyOrNull()) {
			file = loggerName;
		} // if
		else if (fileName.equalsIgnoreCase("same")) {
			file = "%l";
			useSameFile = true;
		} // else if
		else {
			checkLogFileName(fileName);
			file = fileName;
		} // else

		Element handlers = main.getChild("handlers");
		if (useSameFile) {
			Element toRemove = null;
			// Only the first file handler whose name contains .trc is removed.
			for(Element handler : XmlUtility.getChildren(handlers, "file"))
				if(net.sourceforge.retroweaver.runtime.java.lang.String_.contains(handler.getChildText("name"),".trc"))
				{
					toRemove = handler;
					break;
				} // if
			handlers.removeContent(toRemove);
				
			
		} // if


		Element add = new Element("file");
		// The new handler takes the logger's level, a max-size of 10000000 and a count of 0.
		add.addContent(new Element("name").setText("%r/logs/%q/" + file + ".trc"));
		add.addContent(new Element("level").setText(level));
		add.addContent(new Element("max-size").setText("10000000"));
		add.addContent(new Element("count").setText("0"));
		add.addContent(new Element("formatter").setText(formatter));
		
		handlers.addContent(add);

		String newPath = "/registry/products/infrastructure/logger/settings/loggers/"
				+ loggerName;
						
		QuickRegistry.createDir(newPath);
		// The subtree directory is created first, then the renamed tree is written under the
		// loggers folder.
		QuickRegistry.setTree("/registry/products/infrastructure/logger/settings/loggers/", main);		
		// The local c-logger cache directory is cleared after each registry change, here and in
		// removeDebugLogger.
		new LocalFilesUtility().deleteFileRecursive("./infra/logger/c-logger/cache", true);

		sync(loggerName, false);

	} // addDebugLogger

	/**
	 * Syncs the logger settings to all proxies when running in the main JVM.
	 */
	private static void sync(String loggerName, boolean isDelete)
			throws PssInternalException {
		// Outside the main JVM only the local registry changes; inside it, the thread is marked as
		// main before the path and its delete flag are pushed to all proxies.
		if (MainThread.isMainJvm()) {
			MainThread.setMainThread(true);
			QuickRegistryFileSync
					.syncFileToAllProxies("/registry/products/infrastructure/logger/settings/loggers/"
							+ loggerName, isDelete, true);
		} // if
	} // sync()

	public static void removeDebugLogger(String loggerName)
			throws PssInternalException {		
		// Verifier returns null for a legal XML element name and a reason otherwise, so names such
		// as 1abc or a/b are rejected before anything is deleted.
		String reason = Verifier.checkElementName(loggerName);
		if (reason != null) {
			throw new InfraException(null, "invalid logger name (" + loggerName
					+ "): " + reason);
		} // if
		String newPath = "/registry/products/infrastructure/logger/settings/loggers/"
			+ loggerName;				
		QuickRegistry.delete(newPath);
		
		new LocalFilesUtility().deleteFileRecursive("./infra/logger/c-logger/cache", true);
		sync(loggerName, true);

	} // removeDebugLogger()

	private static void checkLogFileName(String fileName)
			throws PssInternalException {
		// Splits on forward and back slashes and rejects any segment that is exactly two dots;
		// e.g. logs/../x fails while a..b passes.
		for (String part : fileName.split("[/\\\\]")) {
			if (part.equals("..")) {
				throw new InfraException(null, "invalid log file name ("
						+ fileName + ")");
			} // if
		} // for
	} // checkLogFileName()

	// cached TraceFormatter class
	private static Class traceFormatterClass;
}
