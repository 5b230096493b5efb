/*
 * Command codes that PluginThread.runCommand dispatches; any other code only gets logged as
 * unknown. Code 4 reads its file path from args[0].
 */
package com.sydalia.javaperf.survey.interfaces;

public interface AdminInterface {

	public static final int COLLECT_START_SLICE = 0;
	public static final int COLLECT_END_SLICE = 1;
	public static final int CANCEL_COLLECT_SLICE = 2;
	public static final int APPLY_AUTO_CONFIG = 3;
	public static final int APPLY_AUTO_CONFIG_WITH_FILE = 4;

	public void executeCommand(int commandCode, String[] args);
}
