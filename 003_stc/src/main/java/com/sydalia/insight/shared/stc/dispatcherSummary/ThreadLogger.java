/*
 * Appends timestamped, thread-tagged lines to logs/smartlink.dispatcher.log behind a registry
 * switch that callers query through isEnabled. The switch is registered with Updater and applied
 * at class load, and the file channel is opened once and shared by every caller. log holds the
 * class lock because every call uses the same buffer and date format.
 */
package com.sydalia.insight.shared.stc.dispatcherSummary;

import com.sydalia.insight.shared.stc.CollectorUtils;
import com.sydalia.insight.shared.stc.SmartlinkCollectors;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A logger for multi-threaded app that writes to smartlink.dispatcher.log.
 *
 */
public class ThreadLogger {
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("d-MMM-y H:mm:ss:SSS");
	
	private static final ByteBuffer BUFFER = ByteBuffer.allocate(1024);
	
	private static WritableByteChannel channel;
	/**
	 * False until the registry holds "true" in any letter case; log itself never checks it.
	 */
	private static boolean enabled;
	
	static {
		RegistryValue registryValue = new RegistryValue() {
			public String getName() {
				return "sl-collector-dispatcher-write-threads-log";
			}

			public void setValue(String aValue) {
				enabled = aValue != null && aValue.equalsIgnoreCase("true");
			}
		};
		
		Updater.add(registryValue);
		Updater.update();
		
		// open the file
		try {
			// Opened in append mode relative to the working directory; on failure the channel
			// stays null.
			channel = new FileOutputStream("logs/smartlink.dispatcher.log", true).getChannel();
		} catch (FileNotFoundException e) {
			SmartlinkCollectors.getLogger().logWarning("3010670", "Error opening smartlink.dispatcher.log.");
		}
	}

	/**
	 * @return if the logger is enabled via registry.
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Log a message in the logger.
	 * @param aPrefix some pre-defined prefix.
	 * @param aMessage the message.
	 */
	public static synchronized void log(String aPrefix, String aMessage) {
		// Line layout: prefix, a space, the time, the thread name in parentheses, the message and
		// a newline.
		byte[] bytes = new StringBuffer().append(aPrefix).append(" ")
				.append(FORMAT.format(new Date())).append(" (")
				.append(Thread.currentThread().getName()).append(") ")
				.append(aMessage).append("\n").toString().getBytes();

		try {
			CollectorUtils.writeInChunks(bytes, channel, BUFFER, BUFFER.capacity());
		} catch (IOException e) {
			// A write failure is only warned about; the message is lost.
			SmartlinkCollectors.getLogger().logWarning("3010671", "Error writing to smartlink.dispatcher.log.");
		}
	}
}
