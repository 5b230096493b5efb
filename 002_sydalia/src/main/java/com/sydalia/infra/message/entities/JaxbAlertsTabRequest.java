package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A request of the alerts settings that the main sends on to a proxy: the instances (a comma
 * separated list) and the technology that it is for.
 */
@XmlRootElement(name = "request")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbAlertsTabRequest implements MessageObjectInterface {

	@XmlAttribute(name = "instance_id")
	private String instanceId;

	@XmlAttribute(name = "technology_id")
	private String technologyId;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String value) {
		this.instanceId = value;
	}

	public void setTechnologyId(String value) {
		this.technologyId = value;
	}
}
