/*
 * Implements SmartlinkLoggerInterface by forwarding every call to a product Logger, loaded through
 * LogService on first use. Each method calls init first, so the logger is never loaded before
 * something is logged. Plain-text methods pass "-1" as the message id, and id-based methods pass
 * the given id and parameters. No method uses its alternateText argument.
 */
package com.sydalia.insight.shared.stc;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * Smartlink logger backed by a lazily loaded product logger.
 */
public class SmartlinkLoggerTest implements SmartlinkLoggerInterface {

	private Logger logger = null;

	/**
	 * Synchronized on this instance and called only through init, which assigns the field when it
	 * is still null.
	 */
	private synchronized void getLogger() {
		logger = LogService.loadLogger("com.sydalia.insight.stc.summary", null,
				"IS", "INBA", null, null, false);
	}

	private void init() {
		if (logger == null) {
			getLogger();
		}
	}
	
	public void logFine(String msg) {
		init();
		this.logger.fine(msg);
	}

	public void logFineMsg(String msg, String[] params) {
		init();
		// Message text with parameters, logged at FINE under id "-1" with no throwable.
		this.logger.log(Level.FINE,"-1", msg, null ,params);
	}

	public void logFine(String msg, Object data) {
		init();
		// The single data object is wrapped in a one-element array to serve as the message
		// parameters.
		this.logger.log(Level.FINE, "-1", msg, null ,new Object[] {data});
	}

	public void logFine(String msgId, String[] params, Throwable e) {
		init();
		this.logger.log(Level.FINE, msgId , params , e);
	}

	public void logConfig(String msg) {
		init();
		// Config text goes out under id "-1" with no parameters.
		this.logger.config("-1" , msg, null);
	}

	public void logConfig(String msgId, String[] params) {
		init();
		this.logger.log(Level.CONFIG, msgId, params);
	}

    /**
     * Only msgId and params reach the logger; alternateText is dropped.
     */
    public void logInfo(String msgId, String alternateText, String[] params) {
        init();
        this.logger.log(Level.INFO, msgId, params);
    }
	
	public void logFiner(String msg) {
		init();
		this.logger.finer("-1", msg, null);
	}

	public void logWarning(String msg, String alternateText) {
		init();
		// msg is sent as the text under id "-1", and alternateText is dropped.
		this.logger.log(Level.WARNING, "-1", msg, null);
	}

	public void logWarning(String msgId, String alternateText, Object[] params, Throwable e) {
		init();
		this.logger.log(Level.WARNING, msgId, params, e);
	}

    public void logWarning(String msgId, String alternateText, Object[] params) {
        init();
        this.logger.log(Level.WARNING, msgId, params);
    }  
   
	public void logWarning(String msgId, String alternateText, String[] params, Throwable e) {
		init();
		this.logger.log(Level.WARNING, msgId, params, e);
	}

    public void logWarning(String msgId, String alternateText, String[] params) {
        init();
        this.logger.log(Level.WARNING, msgId, params);
    }    
    
	public void logSevere(String msgId, String alternateText, String[] params) {
		init();
		this.logger.log(Level.SEVERE, msgId, params);
	}

	public void logSevere(String msgId, String alternateText, String[] params, Throwable e) {
		init();
		this.logger.log(Level.SEVERE, msgId, params, e);
	}
    
	/**
	 * Asks the loaded logger whether FINE is enabled; loading happens here if nothing has been
	 * logged yet.
	 */
	public boolean isDebugLevelFine() {
		init();
		return this.logger.isLoggerLevelEnabled(Level.FINE);		
	}

	public boolean isDebugLevelFiner() {
		init();
		return this.logger.isLoggerLevelEnabled(Level.FINER);
	}
    
	
}
