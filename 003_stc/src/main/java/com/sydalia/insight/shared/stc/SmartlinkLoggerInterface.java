package com.sydalia.insight.shared.stc;

/**
 * The logger that the smartlink summary classes write to; messages are free text or message ids
 * with parameters, the alternate text being the message when no id resolves.
 */
public interface SmartlinkLoggerInterface {

	void logFine(String msg);

	void logFineMsg(String msg, String[] params);

	void logFine(String msg, Object data);

	void logConfig(String msg);

	/**
	 * The alternate text is written when msgId does not resolve; params fill the message.
	 */
	void logInfo(String msgId, String alternateText, String[] params);

	void logFiner(String msg);

	void logWarning(String msg, String alternateText);

	void logWarning(String msgId, String alternateText, Object[] params, Throwable e);

	void logWarning(String msgId, String alternateText, Object[] params);

	void logWarning(String msgId, String alternateText, String[] params, Throwable e);

	void logWarning(String msgId, String alternateText, String[] params);

	void logSevere(String msgId, String alternateText, String[] params);

	void logSevere(String msgId, String alternateText, String[] params, Throwable e);

	/**
	 * Lets callers skip building fine messages that would not be written.
	 */
	boolean isDebugLevelFine();

	boolean isDebugLevelFiner();
}
