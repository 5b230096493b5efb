/*
 * Root rowset element of one answer: an optional error, then the rows, then an optional
 * rowset-info, each bound by field.
 */
package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to one request: its error code, its rows and, for a filtered or paged list, the
 * rowset-info.
 */
@XmlRootElement(name = "rowset")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbRowset implements MessageObjectInterface {

	@XmlElement(name = "error")
	private JaxbError error;

	@XmlElementRef
	private List<JaxbRow> row = new ArrayList<JaxbRow>();

	@XmlElement(name = "rowset-info")
	private JaxbRowsetInfo rowsetInfo;

	public JaxbError getError() {
		return error;
	}

	public void setError(JaxbError error) {
		this.error = error;
	}

	public List<JaxbRow> getRow() {
		return row;
	}

	public void setRowsetInfo(JaxbRowsetInfo rowsetInfo) {
		this.rowsetInfo = rowsetInfo;
	}
}
