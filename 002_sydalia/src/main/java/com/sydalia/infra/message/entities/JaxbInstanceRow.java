/*
 * Carries one instance as a <row> of twenty-three text columns. These are the id, name, server,
 * criticality and free text columns of JaxbInstance without their numeric types, plus app tier,
 * environment, launch menu, proxy and technology columns under INSTANCE_ names. Every column has a
 * setter and none has a getter, so Java code only fills the row. JAXB reads the fields to marshal
 * it, and a null field is left out of the output.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One row of an instances list as a message carries it, every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbInstanceRow extends JaxbRow {

	/**
	 * Text, not int: setINSTANCEID("42") writes <INSTANCE_ID>42</INSTANCE_ID>, and an unset id is
	 * omitted instead of becoming 0.
	 */
	@XmlElement(name = "INSTANCE_ID")
	private String instanceid;

	@XmlElement(name = "INSTANCE_ID_IN_PROXY")
	private String instanceidinproxy;

	@XmlElement(name = "INSTANCE_NAME")
	private String instancename;

	@XmlElement(name = "INSTANCE_SERVER_NAME")
	private String instanceservername;

	@XmlElement(name = "INSTANCE_SERVER_ID")
	private String instanceserverid;

	/**
	 * Criticality is text here, so ordering rows by it as a string puts "10" before "2".
	 */
	@XmlElement(name = "INSTANCE_CRITICALITY")
	private String instancecriticality;

	@XmlElement(name = "INSTANCE_FREE_TEXT1")
	private String instancefreetext1;

	@XmlElement(name = "INSTANCE_FREE_TEXT2")
	private String instancefreetext2;

	@XmlElement(name = "INSTANCE_FREE_TEXT3")
	private String instancefreetext3;

	@XmlElement(name = "INSTANCE_FREE_TEXT4")
	private String instancefreetext4;

	/**
	 * INSTANCE_APPTIER_ID and INSTANCE_SYBASE_APPTIER_ID are separate columns; setting one leaves
	 * the other untouched.
	 */
	@XmlElement(name = "INSTANCE_APPTIER_ID")
	private String instanceapptierid;

	@XmlElement(name = "INSTANCE_APPTIER_NAME")
	private String instanceapptiername;

	@XmlElement(name = "INSTANCE_ENV_ID")
	private String instanceenvid;

	@XmlElement(name = "INSTANCE_ENV_NAME")
	private String instanceenvname;

	@XmlElement(name = "INSTANCE_LAUNCH_MENU")
	private String instancelaunchmenu;

	/**
	 * Host, port and protocol stay three columns. A caller needing one address joins them itself,
	 * whereas JaxbInstance holds it as one PROXY_GUI_URL.
	 */
	@XmlElement(name = "INSTANCE_PROXY_GUI_HOST")
	private String instanceproxyguihost;

	/**
	 * The port is a string, so "8443" passes unchanged, and no range check is made.
	 */
	@XmlElement(name = "INSTANCE_PROXY_GUI_PORT")
	private String instanceproxyguiport;

	@XmlElement(name = "INSTANCE_PROXY_GUI_PROTOCOL")
	private String instanceproxyguiprotocol;

	/**
	 * Proxy id and name are text here, as in JaxbInstance, so they can be copied across without
	 * conversion.
	 */
	@XmlElement(name = "INSTANCE_PROXY_ID")
	private String instanceproxyid;

	@XmlElement(name = "INSTANCE_PROXY_NAME")
	private String instanceproxyname;

	@XmlElement(name = "INSTANCE_SYBASE_APPTIER_ID")
	private String instancesybaseapptierid;

	/**
	 * The counterparts of TECHNOLOGY_CODE and TECHNOLOGY_NAME in JaxbInstance carry the INSTANCE_
	 * prefix here, so those elements do not map between the two classes.
	 */
	@XmlElement(name = "INSTANCE_TECHNOLOGY_CODE")
	private String instancetechnologycode;

	@XmlElement(name = "INSTANCE_TECHNOLOGY_NAME")
	private String instancetechnologyname;

	public void setINSTANCEID(String value) {
		this.instanceid = value;
	}

	public void setINSTANCEIDINPROXY(String value) {
		this.instanceidinproxy = value;
	}

	public void setINSTANCENAME(String value) {
		this.instancename = value;
	}

	public void setINSTANCESERVERNAME(String value) {
		this.instanceservername = value;
	}

	public void setINSTANCESERVERID(String value) {
		this.instanceserverid = value;
	}

	public void setINSTANCECRITICALITY(String value) {
		this.instancecriticality = value;
	}

	public void setINSTANCEFREETEXT1(String value) {
		this.instancefreetext1 = value;
	}

	public void setINSTANCEFREETEXT2(String value) {
		this.instancefreetext2 = value;
	}

	public void setINSTANCEFREETEXT3(String value) {
		this.instancefreetext3 = value;
	}

	public void setINSTANCEFREETEXT4(String value) {
		this.instancefreetext4 = value;
	}

	public void setINSTANCEAPPTIERID(String value) {
		this.instanceapptierid = value;
	}

	public void setINSTANCEAPPTIERNAME(String value) {
		this.instanceapptiername = value;
	}

	public void setINSTANCEENVID(String value) {
		this.instanceenvid = value;
	}

	public void setINSTANCEENVNAME(String value) {
		this.instanceenvname = value;
	}

	public void setINSTANCELAUNCHMENU(String value) {
		this.instancelaunchmenu = value;
	}

	public void setINSTANCEPROXYGUIHOST(String value) {
		this.instanceproxyguihost = value;
	}

	public void setINSTANCEPROXYGUIPORT(String value) {
		this.instanceproxyguiport = value;
	}

	public void setINSTANCEPROXYGUIPROTOCOL(String value) {
		this.instanceproxyguiprotocol = value;
	}

	public void setINSTANCEPROXYID(String value) {
		this.instanceproxyid = value;
	}

	public void setINSTANCEPROXYNAME(String value) {
		this.instanceproxyname = value;
	}

	public void setINSTANCESYBASEAPPTIERID(String value) {
		this.instancesybaseapptierid = value;
	}

	public void setINSTANCETECHNOLOGYCODE(String value) {
		this.instancetechnologycode = value;
	}

	public void setINSTANCETECHNOLOGYNAME(String value) {
		this.instancetechnologyname = value;
	}
}
