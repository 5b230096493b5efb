package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A request of the alerts settings that the main sends on to a proxy: the instances (a comma
 * separated list) and the technology that it is for, the request id and metric, and the rows that
 * the change carries.
 */
@XmlRootElement(name = "request")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbAlertsTabRequest implements MessageObjectInterface {

	/**
	 * Each attribute is text. A null value leaves its attribute out of the XML instead of writing
	 * it empty.
	 */
	@XmlAttribute(name = "id")
	private String id;

	/**
	 * There is no getter, but the key is still written because JAXB reads the field directly.
	 */
	@XmlAttribute(name = "key")
	private String key;

	@XmlAttribute(name = "indicator_id")
	private String indicatorId;

	@XmlAttribute(name = "active")
	private String active;

	/**
	 * Holds the whole comma separated instance list as one attribute string. Nothing here splits
	 * it.
	 */
	@XmlAttribute(name = "instance_id")
	private String instanceId;

	@XmlAttribute(name = "technology_id")
	private String technologyId;

	/**
	 * Rows sit inside a <rows> wrapper. There is no setter and the list starts empty, so callers
	 * add rows through getRows(). An empty list still writes an empty <rows/> wrapper.
	 */
	@XmlElementWrapper(name = "rows")
	@XmlElementRef
	private List<JaxbRow> rows = new ArrayList<JaxbRow>();

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public String getIndicatorId() {
		return indicatorId;
	}

	public void setIndicatorId(String value) {
		this.indicatorId = value;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String value) {
		this.active = value;
	}

	public String getTechnologyId() {
		return technologyId;
	}

	public List<JaxbRow> getRows() {
		return rows;
	}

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
