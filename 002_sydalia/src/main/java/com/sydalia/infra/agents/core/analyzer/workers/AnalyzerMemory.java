package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiByteSize;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * This class checks the amount of available memory on a machine
 */
public class AnalyzerMemory extends AbstractRemoteIvpAnalyzer
{
    private static final String FREE_PHYSICAL_MEMORY = "FreePhysicalMemory";

    private int m_retries;

    public void analyzeOnLocalMachine() throws PssInternalException
    {
        // On AIX the method returns before the comparison, so no memory message is ever produced
        // there.
        long freeMemoryKb = -1;
        m_retries = 0;

        LocalOsDetails localOsDetails = new LocalOsDetails();

        if (localOsDetails.isWindowsMachine())
        {
            freeMemoryKb = getFreeMemoryWindows();
        }
        else
        {
            if (localOsDetails.getOsTypeString().equals(LocalOsDetails.TYPE_AIX))
            {
                // the vmstat is a mess in AIX
                return;
            }
            freeMemoryKb = getFreeMemoryUnix(localOsDetails);
        }

        long requiredMemoryMb = getSettings().getSettingLong("required-memory-mega", true);

        // The required value is in MB and the free value in KB; for example, 512 MB needs at least
        // 524288 KB. Exactly equal passes.
        if (freeMemoryKb >= (requiredMemoryMb * 1024))
        {
            // enough memory
            return;
        }

        // reporting errors in bytes
        freeMemoryKb = freeMemoryKb * 1024;

        UiMessage message = new UiMessage(11553, "not enough memory");
        message.setParameter("server", getAgent().getServer().getName());
        message.setParameter("free", UiByteSize.getText(freeMemoryKb));
        message.setParameter("required", UiByteSize.getText(requiredMemoryMb * 1024 * 1024));
        addMessage(message);
    }

    private long getFreeMemoryUnix(LocalOsDetails localOsDetails) throws PssInternalException
    {
        int vmstartPageSize = getVmstatPageSize(localOsDetails);

        String result = runCommandAndLogResult("vmstat");

        try
        {
            // On HP the free column is in pages, so it is multiplied by the page size in KB;
            // elsewhere the multiplier is 1.
            return vmstartPageSize * getFreeMemoryUnixAnalyze(result);
        }
        catch (Exception e)
        {
            throw new InfraException(null, "analyze failed for vmstat output: " + result);
        }
    }

    private int getVmstatPageSize(LocalOsDetails localOsDetails) throws PssInternalException
    {
        if (!localOsDetails.getOsTypeString().equals(LocalOsDetails.TYPE_HP))
        {
            // on linux vmstat is reporting kilobytes
            //              aix is reporting in 4kb pages
            return 1;
        }

        // on hp - need to check the page size
        String pageSizeResult = runCommandAndLogResult("getconf PAGE_SIZE");

        // PAGE_SIZE is in bytes; 4096 gives 4. A non-numeric result throws NumberFormatException.
        int pageSize = Integer.parseInt(pageSizeResult) / 1024;

        return pageSize;
    }

    // linux:

    // procs -----------memory---------- ---swap-- -----io---- -system-- ----cpu----
    // r b swpd free buff cache si so bi bo in cs us sy id wa st
    // 0 0 0 6043212 265760 5599760 0 0 4 13 16 11 1 1 98 0 0

    // aix:

    // kthr memory page faults cpu
    // ----- ----------- ------------------------ ------------ -----------
    // r b avm fre re pi po fr sr cy in sy cs us sy id wa
    // 1 0 99630 24160 0 0 0 2 2 0 9 29 51 1 1 98 0

    // hp:

    // procs memory page faults cpu
    // r b w avm free re at pi po fr de sr cy in sy cs us sy id
    // 1 0 0 693249 534955 15 3 1 0 0 0 0 11 61 24 5 5 89

    public static long getFreeMemoryUnixAnalyze(String result) throws InfraException
    {
        // "fre" also matches "free", so one search covers the AIX, Linux and HP headers.
        String indication = "fre";
        if (!result.contains(indication))
        {
            InfraException e = new InfraException(null, "unable to find free indication");
            throw e;
        }

        int freIndex = result.indexOf(indication);
        String[] lines = result.split("\n");
        String titleLine = null;
        String valuesLine = null;
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            // The first line containing "fre" is taken as the header; the value row must be the
            // very next line.
            freIndex = line.indexOf(indication);
            if (freIndex == -1)
            {
                continue;
            }
            // found it
            titleLine = line;
            if (i + 1 >= lines.length)
            {
                InfraException e = new InfraException(null, "unable to find fre indication line");
                throw e;
            }
            valuesLine = lines[i + 1];
            break;
        }
        int sectionIndex = 0;
        // Leading whitespace on the header would create an empty first token and shift the column
        // index; the same holds for the value row, so the two stay aligned only when they are
        // indented alike.
        for (String section : titleLine.split("\\s+"))
        {
            if (section.startsWith(indication))
            {
                // got it
                break;
            }
            sectionIndex += 1;
        }
        // If no header token starts with "fre", sectionIndex ends at the token count and the "too
        // few values" check throws.
        String[] values = valuesLine.split("\\s+");
        if (sectionIndex >= values.length)
        {
            throw new InfraException(null, "too few values");
        }
        String value = values[sectionIndex];

        return Long.parseLong(value);
    }

    private long getFreeMemoryWindows() throws PssInternalException
    {
        String windowsCommand = "wmic os get " + FREE_PHYSICAL_MEMORY;

        String result = runCommandAndLogResult(windowsCommand);

        int freeIndex = result.indexOf(FREE_PHYSICAL_MEMORY);

        // An empty or unrecognised result is retried up to 5 times, 5 seconds apart, so up to
        // about 25 seconds are spent before giving up. m_retries is reset only in
        // analyzeOnLocalMachine.
        if ((freeIndex == -1) || (freeIndex + FREE_PHYSICAL_MEMORY.length() > result.length()))
        {
            if (m_retries < 5)
            {
                m_retries++;
                EnhancedTime.sleep(5 * 1000);
                return getFreeMemoryWindows();
            }
            InfraException e = new InfraException(null, "unable to analyze memory command result " + result);
            throw e;
        }

        result = result.substring(freeIndex + FREE_PHYSICAL_MEMORY.length()).trim();

        // FreePhysicalMemory is reported in KB, which matches what the caller expects.
        return Long.parseLong(result);
    }

    public String runCommandAndLogResult(String commandToRun) throws PssInternalException
    {
        CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandToRun);
        command.run();
        String result = command.getAllResult();

        writeResultToLog(commandToRun, result);

        // The output is logged before it is trimmed.
        result = result.trim();
        return result;
    }

    private void writeResultToLog(String command, String result)
    {
        AgentsLogger.getLogger().fine(
            "check memory with the following command: " + command + "\n" + "result: " + result);
    }
}
