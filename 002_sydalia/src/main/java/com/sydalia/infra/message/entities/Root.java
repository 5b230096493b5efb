package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of a request document, as the operators start one.
 */
@XmlRootElement(name = "root")
public class Root implements MessageObjectInterface {
}
