/*
 * Describes one input field that an action item needs, with its name, a UI text resource id, a
 * text or password type and an optional default. The field is built either directly and then
 * adjusted by the setters, or read from a registry XML element. getXmlRegistry writes the same
 * element layout back out. getXmlDialog builds the element shown to a user, adding the localized
 * description and a resolved default value. Two fields are equal when their names are equal.
 */
package com.sydalia.infra.actionitem.core.field;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class ActionItemRequiredField
{
    private static final String REQUIRED_FIELD = "required-field";
    private static final String NAME = "name";
    private static final String MANDATORY = "mandatory";
    private static final String DESCRIPTION = "description";
    private static final String RESOURCE = "resource";
    private static final String FIELD_TYPE = "type";
    public static final String DEFAULT_VALUE = "default-value";
    private static final String DEFAULT_STATIC = "default-static";
    private static final String DEFAULT_SCRIPT = "default-detect-script";

    public static enum TYPE
    {
        TEXT,
        PASSWORD
    }

    private String m_name;
    private int m_resource;
    private TYPE m_type;
    
    /**
     * At most one default source is read from XML: a static value or the id of a detect script.
     */
    private String m_defaultStatic = null;
    private String m_defaultScript = null;
    /**
     * Defaults to true when the XML has no mandatory element.
     */
    private boolean m_mandatory = true;
    
    public ActionItemRequiredField(String name, TYPE type, int resource)
    {
        m_name = name;
        m_type = type;
        m_resource = resource;
    }
    
    public ActionItemRequiredField(Element xml) throws PssInternalException
    {
        try
        {
            m_name = XmlUtility.getChildTextMandatory(xml, NAME);
            m_resource = XmlUtility.getChildTextMandatoryAsInt(xml, RESOURCE);
            // TYPE.valueOf needs the exact enum name, TEXT or PASSWORD, and throws
            // IllegalArgumentException for any other text.
            m_type = TYPE.valueOf(XmlUtility.getChildTextMandatory(xml, FIELD_TYPE));
            
            m_defaultStatic = xml.getChildText(DEFAULT_STATIC);
            // A static default takes precedence, so the script element is read only when no static
            // element exists.
            if (m_defaultStatic == null) m_defaultScript = xml.getChildText(DEFAULT_SCRIPT);
            
            String mandatory= xml.getChildText(MANDATORY);
            // Boolean.parseBoolean yields true only for "true" in any letter case; any other
            // present value makes the field optional.
            if (mandatory != null) m_mandatory = Boolean.parseBoolean(mandatory);
        }
        catch (InfraException ex)
        {
            // Rethrows with the printed element, so the faulty registry entry can be found.
            throw new InfraException(ex, "error for element " + new XmlPrinter(xml).toString());
        }
    }

    public String getName()
    {
        return m_name;
    }

    public void setDefaultStatic(String value)
    {
        m_defaultStatic = value;
    }
    
    public void setMandatory(boolean mandatory)
    {
        m_mandatory = mandatory;
    }

    public void setDefaultByScript(String serviceId)
    {
        m_defaultScript = serviceId;
    }

    /**
     * Resolves the default in order: a value already in existingParameters under this field's
     * name, then the static default, then an empty string if only static defaults are allowed,
     * then the script result, and finally an empty string.
     */
    public String getDefaultValue(int userId, ActionItem item, GuiApi guiApi, UiLanguage language, boolean defaultStaticOnly, Parameters existingParameters) throws PssInternalException
    {
        if (existingParameters != null)
        {
            String existingValue = existingParameters.getParameterValue(m_name, false);
            if (existingValue != null) return existingValue;
        }
        
        if (m_defaultStatic != null) return m_defaultStatic;
        
        if (defaultStaticOnly) return "";
        
        if (m_defaultScript != null) return getDefaultByScript(userId, item, guiApi, language);

        return "";
    }
    
    private String getDefaultByScript(int userId, ActionItem item, GuiApi guiApi, UiLanguage language) throws PssInternalException
    {
        // Runs the configured script for this item, with DEFAULT_VALUE passed among the call's
        // arguments.
        Script script = item.runScript(false, userId, guiApi, language, m_defaultScript, null, DEFAULT_VALUE, false, null, 0, 120000, null);
        
        for (ScriptResult result : script.getScriptResults())
        {
            if (result instanceof ScriptResultDetect)
            {
                ScriptResultDetect detect = (ScriptResultDetect) result;
                // The first detect result named "default", in any letter case, supplies the value;
                // other results are ignored.
                if (detect.getDetectedName().equalsIgnoreCase("default")) return detect.getDetectedValue();
            }
        }

        // Reached when the script gave no matching detect result; the empty default is logged with
        // the script id.
        ActionItemLogger.getLogger().config("1002500", "using empty default value", new Object[] { m_defaultScript });
        
        return "";
    }

    /**
     * Unlike the dialog form, this holds the resource id and the default source, not a description
     * or a resolved value.
     */
    public Element getXmlRegistry() throws PssInternalException
    {
        Element main = new Element(REQUIRED_FIELD);
        main.addContent(new Element(NAME).setText(m_name));
        main.addContent(new Element(MANDATORY).setText(Boolean.toString(m_mandatory)));
        main.addContent(new Element(FIELD_TYPE).setText(m_type.toString()));
        main.addContent(new Element(RESOURCE).setText(Integer.toString(m_resource)));
        
        if (m_defaultStatic != null) main.addContent(new Element(DEFAULT_STATIC).setText(m_defaultStatic));
        else if (m_defaultScript != null) main.addContent(new Element(DEFAULT_SCRIPT).setText(m_defaultScript));
        
        return main;
    }

    public Element getXmlDialog(int userId, ActionItem item, GuiApi guiApi, UiLanguage language, boolean defaultStaticOnly, Parameters existingParameters) throws PssInternalException
    {
        Element main = new Element(REQUIRED_FIELD);
        
        main.addContent(new Element(NAME).setText(m_name));
        main.addContent(new Element(MANDATORY).setText(Boolean.toString(m_mandatory)));
        // Resolves the text of m_resource in the given language.
        main.addContent(new Element(DESCRIPTION).setText(getDisplay(language)));
        main.addContent(new Element(FIELD_TYPE).setText(m_type.toString()));
        main.addContent(new Element(DEFAULT_VALUE).setText(getDefaultValue(userId, item, guiApi, language, defaultStaticOnly, existingParameters)));

        return main;
    }
    
    public String getDisplay(UiLanguage language) throws PssInternalException
    {
        return new UiMessage(m_resource).getText(language, true);
    }
    
    /**
     * Equality and hashCode both rely only on the name, so fields with the same name count as one
     * in hash-based collections.
     */
    public boolean equals(Object other)
    {
        return equals((ActionItemRequiredField) other);
    }
    
    public boolean equals(ActionItemRequiredField other)
    {
        return m_name.equals(other.m_name);
    }

    public int hashCode()
    {
        return m_name.hashCode();
    }
}
