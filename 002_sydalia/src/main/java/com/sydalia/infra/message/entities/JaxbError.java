package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The error of an answer: its code (0 when the request succeeded) and the description of a failure.
 */
@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbError implements MessageObjectInterface {

	/**
	 * The code is a primitive short. An answer with no code element reads as 0, the same as
	 * success, and a code outside -32768..32767 does not fit.
	 */
	@XmlElement(name = "code")
	private short code;

	@XmlElement(name = "description")
	private String description;

	public short getCode() {
		return code;
	}

	public void setCode(short code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
