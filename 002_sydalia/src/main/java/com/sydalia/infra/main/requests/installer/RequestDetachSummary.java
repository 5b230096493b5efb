/*
 * Returns the text of UI message 11758, filled in with the proxy alias, as a one-row collection
 * for the GUI detach summary. The text is resolved in the language taken from the request.
 * wrapWithSelectedRowset wraps it in collection XML with a single summary field, and that element
 * is added to the response before progress is marked complete.
 */
package com.sydalia.infra.main.requests.installer;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestDetachSummary extends GuiApiProgress {

    public static final String REQUEST_TYPE = "detach-summary";
    
    @Override
    public void performRequest(Element request, Element response) throws Throwable {
        UiLanguage uiLanguage = new UiLanguage(request);
        UiMessage uiMessage = new UiMessage(11758);
        // A missing proxy-alias child makes the mandatory lookup fail before any response content
        // is added.
        String alias = XmlUtility.getChildTextMandatory(request, "proxy-alias");
        uiMessage.setParameter(
                "proxy-alias", alias
                );
        Element xmlSummary = wrapWithSelectedRowset(uiMessage.getText(uiLanguage, true));
        response.addContent(xmlSummary);
        GuiApiProgress.updateProgressCompleted(this);
    }
    
    /**
     * Builds a ComplexParameter named summary with one sub-parameter holding the text, then
     * converts it to collection XML. The same one-entry fieldNames array goes to both
     * addSubParameter and toCollectionXmlFormat, together with defaults that hold the same text.
     */
    private Element wrapWithSelectedRowset(String text) throws PssInternalException {
        ComplexParameter complexParameter = new ComplexParameter("summary", "");
        String[] fieldNames = {"summary"};
        complexParameter.addSubParameter(fieldNames, text);
        Element rowsToReport = complexParameter.toCollectionXmlFormat(getDefaults(text), false, fieldNames, true);
        
        return rowsToReport;
    }
    
    /**
     * A single parameter, summary, set to the given text, so the defaults and the sub-parameter
     * carry identical values.
     */
    private Parameters getDefaults(String text) throws PssInternalException {
        Parameters defaults = new Parameters();
        defaults.setParameter("summary", text);
        return defaults;
    }
    
}
