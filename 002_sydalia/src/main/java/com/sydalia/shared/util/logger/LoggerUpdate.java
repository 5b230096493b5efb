package com.sydalia.shared.util.logger;

import com.javelin.util.logging.LogManager;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Builds the product's loggers from their settings in the registry
 * (/registry/products/infrastructure/logger/settings/loggers/NAME: level, handlers, filter and
 * message resource) and applies changed settings to the loggers already made. The settings are
 * read from this machine's copy of the registry (products/i3fp/registry/.../NAME.xml under the
 * root folder) when it has one; else a logger that is not local asks the registry service.
 */
public class LoggerUpdate {

	static final String SETTINGS_PATH = "/registry/products/infrastructure/logger/settings/loggers/";
	static final String LOCAL_REGISTRY = "products/i3fp";

	/**
	 * The lowest level that each logger or one of its handlers takes, by logger name. Emptied when
	 * settings change, so the loggers work it out again.
	 */
	public static Map<String, Level> m_loggerMinLevels = new Hashtable<String, Level>();

	/**
	 * Settings read from the registry, by settings name, so that a logger of a known name reads
	 * the registry once.
	 */
	private static Hashtable<String, Element> m_settings = new Hashtable<String, Element>();

	/**
	 * The settings name of each logger made here, by logger name.
	 */
	private static Hashtable<String, String> m_settingsNames = new Hashtable<String, String>();

	/**
	 * Makes (or takes the registered) logger of the composed name, gives it the product data and
	 * applies the settings of its base name: the composed name less the server, technology and
	 * instance parts that LogService added.
	 */
	public Logger getUpdatedLogger(String loggerName, String serverName, String productCode,
			String installationCode, String instanceName, String technologyCode,
			boolean useSubFoldersPerInstance, String loggerAlias, boolean local,
			InstanceNameTranslator instanceNameTranslator) {
		PssLogger logger;
		String settingsName;
		// The logger and its settings name are recorded under the class lock, so that
		// updateLoggers finds both together.
		synchronized (LoggerUpdate.class) {
			logger = (PssLogger)PssLogger.getLogger(loggerName);
			logger.setUseSubFoldersPerInstance(useSubFoldersPerInstance);
			logger.setLoggerAlias(loggerAlias);
			logger.setLoadedFromLocal(local);
			logger.setInstanceTranslater(instanceNameTranslator);
			logger.setProductDataHolder(serverName, serverName, productCode, installationCode, instanceName,
					technologyCode);
			// With an instance and a technology, three trailing parts are dropped; otherwise only
			// one is.
			settingsName = getBaseName(loggerName, instanceName != null && technologyCode != null);
			m_settingsNames.put(loggerName, settingsName);
		}
		// The registry is read outside the lock: its focal point check, which holds the registry's
		// lock, loads loggers too.
		Element settings = getSettings(settingsName, local, false);
		synchronized (LoggerUpdate.class) {
			// settings may be null; the logger then keeps its level.
			logger.update(settings);
			return logger;
		}
	}

	private static String getBaseName(String loggerName, boolean withInstance) {
		String name = loggerName;
		// lastIndexOf must be greater than 0, so the loop stops before a name would become empty;
		// a name without a delimiter stays whole.
		for (int part = withInstance ? 3 : 1; part > 0 && name.lastIndexOf(LogService.LOGER_NAME_DELIMITER) > 0; part--) {
			name = name.substring(0, name.lastIndexOf(LogService.LOGER_NAME_DELIMITER));
		}
		return name;
	}

	/**
	 * The settings element of the name, or null when the registry has none or cannot be read:
	 * such a logger keeps its level and gets no handlers. A name with no settings file on this
	 * machine takes the file of the nearest parent name that has one (com.sydalia.shared for
	 * com.sydalia.shared.loader), before the registry service is asked.
	 */
	private static Element getSettings(String settingsName, boolean local, boolean reload) {
		// Only found settings are cached, so a name without settings reads the registry again at
		// every call.
		Element settings = reload ? null : m_settings.get(settingsName);
		if (settings == null) {
			try {
				File file = null;
				// The name is cut at each '.', for example com.sydalia.shared.loader, then
				// com.sydalia.shared, com.sydalia and com; the loop stops at the empty name.
				for (String name = settingsName; name.length() > 0; name = name.substring(0, Math.max(0, name.lastIndexOf('.')))) {
					file = new File(CommunicationRootFolder.getFullPath(LOCAL_REGISTRY + SETTINGS_PATH + name + ".xml"));
					if (file.exists()) {
						break;
					}
				}
				// When no file is found, file is the last one tried. The registry service is then
				// asked for the full settings name, not for a parent; a local logger gets null.
				if (file.exists()) {
					settings = new SAXBuilder().build(file).getRootElement();
				} else if (!local) {
					settings = QuickRegistry.getTree(SETTINGS_PATH + settingsName, false);
				}
			} catch (Exception e) {
				// A read that fails is not cached, so it is tried again the next time.
				settings = null;
			}
			if (settings != null) {
				// The settings are cached under the full name, even when they were read from a
				// parent's file.
				m_settings.put(settingsName, settings);
			}
		}
		return settings;
	}

	/**
	 * Applies the settings to every logger made here; with reload the registry is read again.
	 */
	public void updateLoggers(boolean reload) {
		List<PssLogger> loggers = new ArrayList<PssLogger>();
		List<String> settingsNames = new ArrayList<String>();
		synchronized (LoggerUpdate.class) {
			// Cleared here and again after each update, so that no lowest level worked out from
			// the old settings is kept.
			m_loggerMinLevels.clear();
			Enumeration<String> names = LogManager.getLogManager().getLoggerNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				String settingsName = m_settingsNames.get(name);
				com.javelin.util.logging.Logger logger = LogManager.getLogManager().getLogger(name);
				// Only loggers made through getUpdatedLogger have a settings name; other loggers
				// are left alone.
				if (settingsName != null && logger instanceof PssLogger) {
					loggers.add((PssLogger)logger);
					settingsNames.add(settingsName);
				}
			}
		}
		// The registry is read outside the lock: its focal point check, which holds the registry's
		// lock, loads loggers too.
		for (int i = 0; i < loggers.size(); i++) {
			PssLogger logger = loggers.get(i);
			Element settings = getSettings(settingsNames.get(i), logger.isLoadedFromLocal(), reload);
			synchronized (LoggerUpdate.class) {
				logger.update(settings);
				// The logger is reset after its settings are applied.
				logger.reset();
				m_loggerMinLevels.clear();
			}
		}
	}

	/**
	 * Forgets the settings read so far, so that the next read takes them from the registry.
	 */
	public static void relauchRegistryThread() {
		// The loggers keep their settings until updateLoggers or getUpdatedLogger applies new
		// ones.
		m_settings.clear();
	}
}
