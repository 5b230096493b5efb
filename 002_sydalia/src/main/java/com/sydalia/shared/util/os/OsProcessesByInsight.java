/*
 * Runs a process-listing tool, either locally or through a remote request for a database server,
 * and reads its XML report into one stored details element. Each constructor fills that element
 * once, and every query method reads it afterwards, so the snapshot never changes after
 * construction. The query methods parse process entries into OsProcessByInsight objects keyed by
 * pid. They then filter those entries by command line, walk parent-pid links, and sum CPU
 * counters.
 */
package com.sydalia.shared.util.os;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;

/*
* I3 ps-like tool based implementation.
* Mostly wrapper for the output XML.
*/
public class OsProcessesByInsight {

    // Path of the i3_ps executable on Windows
    public static final String I3_PS_WIN = "products\\auto-discovery\\toolkit\\i3_ps.exe";

    // XML node locations
    private static final String PROCESS_PATH = "process\\i3-ps\\process";

    /**
     * Null when the remote request reported error -6, and isAnyProcessFound checks for that.
     */
    private Element m_details = null;

    public OsProcessesByInsight(DbServer dbServer, String pidFile) throws PssInternalException {
        m_details = this.getDetails(dbServer, pidFile);
    }

    // Local version
    public OsProcessesByInsight() throws PssInternalException {
        LocalOsDetails os = new LocalOsDetails();
        // With a "/" separator this builds "./products/insight/shared/i3_ps" followed by the
        // binary extension, a path relative to the working directory.
        String commandLine = "." + os.getPathSeparator()  + "products" + os.getPathSeparator() + "insight" + 
            os.getPathSeparator() + "shared" + os.getPathSeparator() + 
            "i3_ps" + os.getBinaryExtension();        

        m_details = getDetailsLocal(commandLine);
    }

    // Local version- useful for tests
    public OsProcessesByInsight(String i3psPath) throws PssInternalException {
        m_details = getDetailsLocal(i3psPath);
    }

    // Runs the i3_ps tool locally and parses its XML output
    private Element getDetailsLocal(String commandLine) throws PssInternalException {
        // The "-e -x" flags are always appended, so a caller passes only the executable path.
        commandLine = commandLine + " -e -x";

        Command command = new CommandDynamicBufferStdHandles(commandLine);
        // The command finishes before its whole output is parsed as XML, and that root becomes the
        // details element.
        command.run();

        Element result = XmlBuilderTraced.loadString(command.getAllResult()).getRoot();
        return result;
    }

    private Element getDetails(DbServer dbServer, String pidFile) throws PssInternalException {
        Element main = new Element("main");

        // The request body is <main><pid-file>path</pid-file></main>.
        main.addContent(new Element("pid-file").setText(pidFile));

        ClientData data = new ClientData( new Document(main));

        // The request goes to the "in-process-cpu" service at "/server_id/" plus the server id, so
        // server 7 gives "/server_id/7".
        ClientRequestor requestor = new ClientRequestor("in-process-cpu", 
                new StringBuffer().append("/server_id/").append(dbServer.getId()).toString());

        // send the data
        data = requestor.sendAndReceive(data);

        Element result = new XmlBuilderTraced(data.getReturnedInputStream()).getRoot();

        try {
            // It's fine not to find a process, will handle "process not found" next
            XmlAnswer.checkNoErrorAllLevels(result); 
            return result;
        } catch (PssInternalException e) {
            // Only error -6 turns into a null result, and every other error code is rethrown to
            // the caller.
            if (e.getErrorNumber()== -6) {
                return null;
            }
            throw e;
        }
    }


    /**
     * Returns true only when details exist and contain a node at PROCESS_PATH.
     */
    public boolean isAnyProcessFound() {
        if (m_details == null) {
            return false;
        }

        Element child = XmlUtility.getDescendant(m_details,PROCESS_PATH);
        if (child == null) {
            return false;
        }

        return true;
    }


    public Element getAllDetails() {
        return m_details;
    }


    public Map<Long,OsProcessByInsight> getProcesses() throws PssInternalException {
        HashMap<Long,OsProcessByInsight> processes = new HashMap<Long,OsProcessByInsight>();

        // Reads the "processes" child directly, not PROCESS_PATH. If two entries share a pid, the
        // later one replaces the earlier.
        Element processesXml = XmlUtility.getChildMandatory(m_details, "processes");
        for (Element processXml : XmlUtility.getChildren(processesXml,"process")) {
            OsProcessByInsight process = new OsProcessByInsight(processXml);
            processes.put(net.sourceforge.retroweaver.runtime.java.lang.Long_.valueOf(process.getPid()),process);
        }

        return processes;
    }


    public long getCpuTime() throws PssInternalException {
        Element process = XmlUtility.getDescendant(m_details, PROCESS_PATH);

        long cpuUser = XmlUtility.getChildTextMandatoryAsLong(process,"cpu-user");
        long cpuSystem = XmlUtility.getChildTextMandatoryAsLong(process,"cpu-system");
        long cpuIo = XmlUtility.getChildTextMandatoryAsLong(process,"cpu-iowait");
        long cpuOther = XmlUtility.getChildTextMandatoryAsLong(process,"cpu-other");

        // Adds the four counters, so user 100, system 20, iowait 5 and other 0 give 125.
        return cpuUser + cpuSystem + cpuIo + cpuOther;
    }


    public int getCpusAmount() throws PssInternalException {   
        Element server = XmlUtility.getDescendant(m_details, "server\\i3-ps\\server-stats");
        int cpus = XmlUtility.getChildTextMandatoryAsInt(server, "logical-cpus");
        return cpus;
    }


    public Collection<OsProcessByInsight> getProcesses(String regularExpression) 
    throws PssInternalException {
        LinkedList<OsProcessByInsight> processes = new LinkedList<OsProcessByInsight>();

        for (OsProcessByInsight process : this.getProcesses().values()) {
            // Pattern.matches must match the whole command line, so a pattern like ".*java.*" is
            // needed to find a substring.
            if (Pattern.matches(regularExpression,process.getCommandLine())) { 
                processes.add(process);
            }
        }

        return processes;
    }


    /*
     * @param process the parent process
     * @param recursive include grandchildren up the main family tree
     */
    public Collection<OsProcessByInsight> getChildren(OsProcessByInsight process, boolean recursive) 
    throws PssInternalException {
        LinkedList<OsProcessByInsight> children = new LinkedList<OsProcessByInsight>();

        // Each call reparses the whole process list from the details element, and recursive calls
        // do the same.
        Collection<OsProcessByInsight> all = this.getProcesses().values();

        // First pass - direct offspring
        for (OsProcessByInsight current : all) {
            if (current.getParentPid() == process.getPid()) {
                children.add(current);
            }
        }

        if (! recursive) {
            return children;
        }

        // Recurse into each of the collected children.
        LinkedList<OsProcessByInsight> fullList = new LinkedList<OsProcessByInsight>();
        // Gives depth-first order: each child is followed at once by all of its own descendants,
        // before the next sibling.
        for (OsProcessByInsight current : children) {
            fullList.add(current);
            fullList.addAll(this.getChildren(current,true));
        }

        return fullList;
    }

}
