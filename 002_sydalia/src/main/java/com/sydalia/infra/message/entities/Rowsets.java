package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to a document of requests: one rowset a request, and the error code of the whole.
 */
@XmlRootElement(name = "rowsets")
@XmlAccessorType(XmlAccessType.FIELD)
public class Rowsets implements MessageObjectInterface {

	/**
	 * The error code of the whole document, apart from the error each rowset carries.
	 */
	@XmlElement(name = "error")
	private JaxbError error;

	/**
	 * Each rowset is written as a sibling rowset element, in list order; an empty list writes
	 * none.
	 */
	@XmlElement(name = "rowset")
	private List<JaxbRowset> rowset = new ArrayList<JaxbRowset>();

	public JaxbError getError() {
		return error;
	}

	public void setError(JaxbError error) {
		this.error = error;
	}

	public List<JaxbRowset> getRowset() {
		return rowset;
	}
}
