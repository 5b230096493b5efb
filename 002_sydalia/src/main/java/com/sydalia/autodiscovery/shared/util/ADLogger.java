/*
 * Loads four named loggers once, in a static initializer that runs when the class is first used,
 * and exposes them as public static fields. It also builds per-session loggers by name and tests
 * whether a logger is verbose enough for FINER or FINEST output.
 */
package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class ADLogger extends Thread {
	/**
	 * Passed where a message key is expected when the text is given directly, unlike keys such as
	 * 1005003.
	 */
	public static String NO_RESOURCE = "-1";
	public static Logger focalLogger = null;
	public static Logger sharedlogger = null;
	public static Logger performanceLogger = null;
	public static Logger ADTLogger = null;

	static {
		
		focalLogger = LogService.loadLogger("com.sydalia.auto-discovery.focal", null, "AD", "FP", null, null, false, "auto-discovery.focal");
		
		sharedlogger = LogService.loadLogger("com.sydalia.auto-discovery.sharedTransport.engine", null, "AD", "FP", null, null, false, "auto-discovery.sharedTransport");
		
		performanceLogger =  LogService.loadLogger("com.sydalia.auto-discovery.sharedTransport.performance", null, "AD", "FP", null, null, false, "auto-discovery.sharedTransport.performance");
	
		ADTLogger = LogService.loadLogger("com.sydalia.auto-discovery.standalone", null, "AD", "FP", null, null, false, "auto-discovery.standalone");
	}

	/**
	 * Each call loads a logger named from className, e.g. "Telnet" gives the suffix session.Telnet
	 * and the category auto-discovery.sharedTransport.Telnet.
	 */
	public static Logger getSessionLoggerByName(String className){
		return LogService.loadLogger("com.sydalia.auto-discovery.sharedTransport.session."+className, null, "AD", "FP", null, null, false, "auto-discovery.sharedTransport."+className);
	}

	public static void main(String[] args) {
	}

	/**
	 * True when the logger's level value is at or below FINER's, so FINER messages would pass;
	 * close() in TelnetSession uses it to avoid building a message that would be dropped.
	 */
	public static boolean finerActive(Logger logger) {
		return (Level.FINER.intValue() >= logger.getLevel().intValue());
	}

	public static boolean finestActive(Logger logger) {
		return (Level.FINEST.intValue() >= logger.getLevel().intValue());
	}
}
