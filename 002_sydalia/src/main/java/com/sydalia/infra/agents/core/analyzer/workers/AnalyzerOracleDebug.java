/*
 * Reports one message when this instance's Oracle helper.cfg exists and contains either debug
 * marker. A missing file is silently accepted.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

public class AnalyzerOracleDebug extends AbstractRemoteIvpAnalyzer
{
    public void analyzeOnLocalMachine() throws PssInternalException
    {
        String path = "products/" + "oracle" + "/" + getAgent().getDisplayInstanceName() + "/etc/helper.cfg";

        if (!(new File(path)).exists())
        {
            return;
        }
        String data = new EnhancedFile(path).getAllData();

        // The file counts as clean only when both markers are absent.
        if (!data.contains("pss_int_trace") && !data.contains("pss_debug"))
        {
            return;
        }

        UiMessage message = new UiMessage(11198, "debug is on");
        message.setParameter("file", path);
        addMessage(message);
    }
}
