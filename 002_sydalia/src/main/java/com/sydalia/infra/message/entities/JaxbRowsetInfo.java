package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The rowset-info of a filtered, sorted and paged list: how many rows passed the filter.
 */
@XmlRootElement(name = "rowset-info")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbRowsetInfo implements MessageObjectInterface {

	/**
	 * Kept as text; no affected-rows element is written while it is null.
	 */
	@XmlElement(name = "affected-rows")
	private String affectedRows;
}
