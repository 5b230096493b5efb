/*
 * Builds the serverroot element of UI text resources for a technology. The constructor adds
 * entries derived from the technology and agent codes, and setConstant appends further ones. toXml
 * hands out the element itself, so constants set later still appear in it.
 */
package com.sydalia.infra.dialogs.setup;

import com.sydalia.infra.sdk.SdkLogger;

import org.jdom.Element;

public class TechnologyAdminUIConstants {
	Element m_uiConstants = new Element("serverroot");
	public TechnologyAdminUIConstants(String technologyCode, String technologyName, String agentCode, String agentName)
	{
		// For technology code XY this adds iXY_TECH and tTECH_XY, and for agent code AG it adds
		// iAG_AGENT and tAG, each holding the matching display name.
		m_uiConstants.addContent(new Element(new StringBuffer().append("i").append(technologyCode).append("_TECH").toString()).setText(technologyName));
		m_uiConstants.addContent(new Element(new StringBuffer().append("tTECH_").append(technologyCode).toString()).setText(technologyName));
		m_uiConstants.addContent(new Element(new StringBuffer().append("i").append(agentCode).append("_AGENT").toString()).setText(agentName));
		m_uiConstants.addContent(new Element(new StringBuffer().append("t").append(agentCode).toString()).setText(agentName));
	}
	public void setConstant(String name, String value)
	{
		// A repeated name is appended again rather than replacing the earlier entry.
		Element constant = new Element(name).setText(value);
		m_uiConstants.addContent(constant);
		SdkLogger.getLogger().fine(new StringBuffer().append("adding gui resource ").append(name).append(":").append(value).toString());
	}

	public Element toXml()
	{
		return m_uiConstants;
	}
}
