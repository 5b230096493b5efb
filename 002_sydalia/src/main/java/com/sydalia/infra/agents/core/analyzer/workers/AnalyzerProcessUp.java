/*
 * Checks processes listed by pid files for the local OS, taken from the windows or unix child of
 * the pid-files setting. A missing file or a pid with no live process produces a message. The
 * messages are only published when at least one listed process is running, so when everything is
 * down, nothing is reported.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.os.OsProcessByAd;
import com.sydalia.shared.util.os.OsProcessesByAd;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;

import org.jdom.Element;

public class AnalyzerProcessUp extends AbstractRemoteIvpAnalyzer
{
    private boolean m_allProcessDown;

    public void analyzeOnLocalMachine() throws PssInternalException
    {
        Element pidFiles = getSettings().getSettingElement("pid-files", true);

        String myFlavor = "unix";

        if (new LocalOsDetails().isWindowsMachine())
        {
            myFlavor = "windows";
        }

        // The OS child is optional; without it this machine is not checked.
        Element flavorFiles = pidFiles.getChild(myFlavor);

        if (flavorFiles == null)
        {
            // no pid files for this OS
            return;
        }

        UiMessages messages = new UiMessages();
        // Cleared by checkFile as soon as one pid matches a running process; with no pid entries
        // it stays true and nothing is reported.
        m_allProcessDown = true;

        for (Element pidFile : XmlUtility.getChildren(flavorFiles))
        {
            checkFile(messages, pidFile.getText());
        }

        if (m_allProcessDown)
        {
            // not reporting errors
            return;
        }

        for (UiMessage message : messages.getMessages())
        {
            addMessage(message);
        }
    }

    @SuppressWarnings("unchecked")
    private void checkFile(UiMessages messages, String pidFile) throws PssInternalException
    {
        if (!(new File(pidFile)).exists())
        {
            UiMessage message = new UiMessage(11197, "process down");
            message.setParameter("file", pidFile);
            messages.add(message);
            return;
        }

        String pid = new EnhancedFile(pidFile).getAllData().trim();

        // A fresh process list is loaded for every pid file checked.
        OsProcessesByAd processes = new OsProcessesByAd();

        // The file content is parsed as a number and looked up among the current processes by pid.
        OsProcessByAd process = processes.getProcesses().get(new Long(pid));

        if (process != null)
        {
            // that's ok
            m_allProcessDown = false;
            return;
        }

        UiMessage message = new UiMessage(11196, "process down");
        message.setParameter("file", pidFile);
        message.setParameter("pid", pid);
        messages.add(message);
    }
}
