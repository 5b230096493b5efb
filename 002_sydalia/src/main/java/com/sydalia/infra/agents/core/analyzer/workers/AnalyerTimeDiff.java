/*
 * Adds a message when the clock offset reported by I3Time reaches the configured "seconds-diff"
 * threshold, showing the local server name, the local time and the i3fp time, which is computed as
 * local time plus the offset.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyerTimeDiff extends AbstractRemoteIvpAnalyzer {

	@Override
	public void analyzeOnLocalMachine() throws PssInternalException {
		long offsetMilliseconds = I3Time.getOffsetMilliseconds();
		long configuredSeconds = getSettings().getSettingInteger("seconds-diff", true).intValue();
		// Integer division of the absolute value truncates: an offset of -4999 ms gives 4 s, which
		// adds nothing against a threshold of 5, while 5000 ms gives 5 and is reported.
		long offsetSeconds = Math.abs(offsetMilliseconds) / 1000;

		if (offsetSeconds < configuredSeconds) {
			return;
		}

		long now = System.currentTimeMillis();
		String serverTime = new EnhancedTime(now).getTimeForTextMessage();
		String i3fpTime = new EnhancedTime(now + offsetMilliseconds).getTimeForTextMessage();
		UiMessage message = new UiMessage(11294, "large time diff");
		message.setParameter("server", new SiteConfigParms().getLocalName());
		message.setParameter("server-time", serverTime);
		message.setParameter("i3fp-time", i3fpTime);
		addMessage(message);
	}

}
