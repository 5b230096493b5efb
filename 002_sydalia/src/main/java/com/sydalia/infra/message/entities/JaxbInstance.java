/*
 * Carries one instance as an <instance> element with typed values: ids, server id and criticality
 * as int, ACTION_ITEMS as short, and the rest as strings. Unlike JaxbInstanceRow, whose same-named
 * columns are all text, the numbers here are parsed on unmarshalling and written as digits. Most
 * fields have getters and setters. ENVIRONMENTS_LINKS, ACTION_ITEMS and INSTANCE_CRITICALITY are
 * set-only but are still marshalled, because JAXB binds the fields.
 */
package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An instance of the tree as a message carries it.
 */
@XmlRootElement(name = "instance")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbInstance implements MessageObjectInterface {

	/**
	 * A primitive int cannot be null: an instance without INSTANCE_ID unmarshals as 0, and an
	 * unset one is marshalled as <INSTANCE_ID>0</INSTANCE_ID>.
	 */
	@XmlElement(name = "INSTANCE_ID")
	private int instanceid;

	/**
	 * A second int id held beside INSTANCE_ID; the two are set independently, and nothing here
	 * relates them.
	 */
	@XmlElement(name = "INSTANCE_ID_IN_PROXY")
	private int instanceidinproxy;

	@XmlElement(name = "INSTANCE_NAME")
	private String instancename;

	@XmlElement(name = "INSTANCE_SERVER_NAME")
	private String instanceservername;

	@XmlElement(name = "INSTANCE_SERVER_ID")
	private int instanceserverid;

	@XmlElement(name = "ENVIRONMENTS_LINKS")
	private String environmentslinks;

	@XmlElement(name = "TECHNOLOGY_CODE")
	private String technologycode;

	@XmlElement(name = "TECHNOLOGY_NAME")
	private String technologyname;

	/**
	 * A short holds -32768 to 32767, so a larger number in the XML does not fit this field.
	 */
	@XmlElement(name = "ACTION_ITEMS")
	private short actionitems;

	@XmlElement(name = "PROXY_ID")
	private String proxyid;

	@XmlElement(name = "PROXY_NAME")
	private String proxyname;

	/**
	 * One URL string, where JaxbInstanceRow instead splits the proxy GUI into host, port and
	 * protocol columns.
	 */
	@XmlElement(name = "PROXY_GUI_URL")
	private String proxyguiurl;

	/**
	 * Set-only and int, so an absent element gives 0, and the value is always written, even when
	 * never set.
	 */
	@XmlElement(name = "INSTANCE_CRITICALITY")
	private int instancecriticality;

	/**
	 * The four free text columns are independent strings; null ones are left out of the marshalled
	 * element.
	 */
	@XmlElement(name = "INSTANCE_FREE_TEXT1")
	private String instancefreetext1;

	@XmlElement(name = "INSTANCE_FREE_TEXT2")
	private String instancefreetext2;

	@XmlElement(name = "INSTANCE_FREE_TEXT3")
	private String instancefreetext3;

	@XmlElement(name = "INSTANCE_FREE_TEXT4")
	private String instancefreetext4;

	public int getINSTANCEID() {
		return instanceid;
	}

	public void setINSTANCEID(int value) {
		this.instanceid = value;
	}

	public int getINSTANCEIDINPROXY() {
		return instanceidinproxy;
	}

	public void setINSTANCEIDINPROXY(int value) {
		this.instanceidinproxy = value;
	}

	public String getINSTANCENAME() {
		return instancename;
	}

	public void setINSTANCENAME(String value) {
		this.instancename = value;
	}

	public String getINSTANCESERVERNAME() {
		return instanceservername;
	}

	public void setINSTANCESERVERNAME(String value) {
		this.instanceservername = value;
	}

	public int getINSTANCESERVERID() {
		return instanceserverid;
	}

	public void setINSTANCESERVERID(int value) {
		this.instanceserverid = value;
	}

	public void setENVIRONMENTSLINKS(String value) {
		this.environmentslinks = value;
	}

	public String getTECHNOLOGYCODE() {
		return technologycode;
	}

	public void setTECHNOLOGYCODE(String value) {
		this.technologycode = value;
	}

	public String getTECHNOLOGYNAME() {
		return technologyname;
	}

	public void setTECHNOLOGYNAME(String value) {
		this.technologyname = value;
	}

	public void setACTIONITEMS(short value) {
		this.actionitems = value;
	}

	public String getPROXYID() {
		return proxyid;
	}

	public void setPROXYID(String value) {
		this.proxyid = value;
	}

	public String getPROXYNAME() {
		return proxyname;
	}

	public void setPROXYNAME(String value) {
		this.proxyname = value;
	}

	public String getPROXYGUIURL() {
		return proxyguiurl;
	}

	public void setPROXYGUIURL(String value) {
		this.proxyguiurl = value;
	}

	public void setINSTANCECRITICALITY(int value) {
		this.instancecriticality = value;
	}

	public String getINSTANCEFREETEXT1() {
		return instancefreetext1;
	}

	public void setINSTANCEFREETEXT1(String value) {
		this.instancefreetext1 = value;
	}

	public String getINSTANCEFREETEXT2() {
		return instancefreetext2;
	}

	public void setINSTANCEFREETEXT2(String value) {
		this.instancefreetext2 = value;
	}

	public String getINSTANCEFREETEXT3() {
		return instancefreetext3;
	}

	public void setINSTANCEFREETEXT3(String value) {
		this.instancefreetext3 = value;
	}

	public String getINSTANCEFREETEXT4() {
		return instancefreetext4;
	}

	public void setINSTANCEFREETEXT4(String value) {
		this.instancefreetext4 = value;
	}
}
