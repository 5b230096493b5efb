package com.sydalia.infra.message;

/**
 * A message that JaxbContext writes to xml and reads back: a class of the message entities,
 * bound to its xml by its JAXB annotations.
 */
public interface MessageObjectInterface {
}
