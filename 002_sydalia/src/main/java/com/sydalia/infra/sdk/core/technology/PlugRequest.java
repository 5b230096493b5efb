/*
 * Base class for client-side requests that run a plug-in script on a server and judge the text it
 * returns. The constructor stores the technology, product, script suffix and server, and sets the
 * ignore and skip options. doUnsafeProcess shows a progress message naming the script, sends
 * tech_code through SdkCommunicationRequestor, logs the reply and passes it to the subclass's
 * analyzeResult. Any PssInternalException from sending or analyzing is wrapped as error 17508.
 * runSafe runs the same request but logs and drops every failure.
 */
package com.sydalia.infra.sdk.core.technology;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.sdk.core.SdkCommunicationRequestor;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

public abstract class PlugRequest extends GuiInteractiveWrapperStandardLog {

    /**
     * The parameter name that PlugInInternal and PlugOutInternal read with getParameterValue.
     */
    public static final String TECH_CODE = "tech_code";
    private String m_suffix;
    private TechnologyCode m_technologyCode;
    private String m_productCode;
    private DbServer m_server;

    protected abstract void analyzeResult(String result) throws PssInternalException;

    public PlugRequest(GuiApi guiApi, TechnologyCode technologyCode, String productCode, String suffix, DbServer server) throws PssInternalException {

        super(guiApi, SdkLogger.getLogger());

        // The allow-ignore registry setting decides whether an ignore option is included; skip is
        // always turned off.
        setIncludeIgnore(QuickRegistry.getValueBoolean("/registry/products/infrastructure/sdk/settings/allow-ignore"));
        setIncludeSkip(false);
        m_technologyCode = technologyCode;
        m_productCode = productCode;
        m_suffix = suffix;
        m_server = server;
    }

    public DbServer getServer() {

        return m_server;
    }

    public void run() throws PssInternalException {

        invoke();
    }

    /**
     * Turns error handling off, which stays off afterwards, then catches any Throwable, including
     * Errors, and logs it at fine level, so the caller never sees a failure.
     */
    public void runSafe() throws PssInternalException {

        try {

            setHandleErrors(false);
            run();

        }catch(Throwable exception) {

            SdkLogger.getLogger().fine("Ignoring Error",exception);
        }
    }

    protected void doUnsafeProcess() throws PssInternalException {

        UiMessage uiMessage = new UiMessage(17503);
        // The script name is the lowercased product code plus the suffix, for example "ABC" and
        // "_plug" give "abc_plug".
        uiMessage.setParameter("script", EnhancedString.lower(m_productCode) + m_suffix);
        GuiApiProgress.updateProgressMessage(getGuiApi(), uiMessage);

        String [] vars = new String[1];
        // The single variable is the name and the technology code joined by a space, for example
        // "tech_code XY".
        vars[0] = TECH_CODE + " " + m_technologyCode;
        SdkCommunicationRequestor requestor = new SdkCommunicationRequestor(vars);

        try {

            String result = requestor.sendRequest(m_productCode, m_suffix, m_server);

            SdkLogger.fine("output from " + requestor.getTargetDescription() + ":\n" + result);

            // analyzeResult runs inside the try, so its own exceptions are also wrapped as error
            // 17508.
            analyzeResult(result);

        }catch(PssInternalException exception) {

            String errorDetails = "error returned from " + requestor.getTargetDescription() + ": " + exception.getMessage();
            // The wrapper keeps the original exception, and its message names the target that
            // failed.
            InfraException e = new InfraException(exception, errorDetails);
            e.setErrorNumber(17508);
            e.setParameter("product", EnhancedString.upper(m_productCode));
            e.setParameter("internal", errorDetails);
            throw e;

        }
    }

    /**
     * Empty override: no extra handling is added for skip or ignore.
     */
    protected void handleSkipIgnore(PssInternalException exception) throws PssInternalException {

    }

    public String getProductCode() {

        return m_productCode;
    }

    public TechnologyCode getTechnologyCode() {

        return m_technologyCode;
    }
}
