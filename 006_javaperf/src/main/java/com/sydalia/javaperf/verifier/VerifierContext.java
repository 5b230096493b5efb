/*
 * Shared map handed to every verifier. It holds free-form entries such as "script" and "args"
 * alongside typed settings and one MessageContext per verifier id.
 */
package com.sydalia.javaperf.verifier;

import com.sydalia.javaperf.verifier.diagnostics.MessageContext;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class VerifierContext extends Hashtable {
    public File getI3Home() {
        return i3Home;
    }

    public void setI3Home(File i3Home) {
        this.i3Home = i3Home;
    }

    public File getIndepthJ2EEHome() {
        return indepthJ2EEHome;
    }

    public void setIndepthJ2EEHome(File indepthJ2EEHome) {
        this.indepthJ2EEHome = indepthJ2EEHome;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    /**
     * A new File is built on each call from the stored name, so setLogFile must have been called
     * first.
     */
    public File getLogFile() {
        return new File(logFile);
    }

    public void addMessageContext(MessageContext ctx) {
        if (msgCntx == null) {
            msgCntx = new HashMap();
        }
        // A second context with the same verifier id replaces the first one.
        msgCntx.put(ctx.getVerifierId(), ctx);
    }

    public MessageContext getMessageContext(String verifierId) {
        MessageContext msgCtx = null;
        if (msgCntx != null && !msgCntx.isEmpty()) {
            msgCtx = (MessageContext)msgCntx.get(verifierId);
        }

        return msgCtx;
    }

    public Iterator getMessageContextIter() {
        Iterator iter = null;

        // Returns null rather than an empty iterator when no contexts exist, so callers must check
        // for null.
        if (msgCntx != null && !msgCntx.isEmpty()) {
            iter = msgCntx.values().iterator();
        }

        return iter;
    }


    private File i3Home;
    private File indepthJ2EEHome;

    private Map msgCntx = new HashMap();
    private String logFile;
}
