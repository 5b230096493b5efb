package com.sydalia.shared.util.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.thin.core.data.ThinDataElement;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.NoClosingInputStream;
import com.sydalia.shared.util.streams.TracedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.thin.InterfaceThinDataElement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * utilities to manage jackson
 * 
 */
public class JacksonUtil {

  private ObjectMapper m_mapper;

  public JacksonUtil() {
    m_mapper = new ObjectMapper();
    // do not close the target stream after writing
    m_mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
  }

  /**
   * create a simple node, composed of children and sub children
   * @return the node
   */
  public ObjectNode createNode() {
    ObjectNode node = m_mapper.createObjectNode();
    return node;
  }

  /**
   * print the node to stream
   * @param node
   * @param out the stream where to print the node
   * @throws PssInternalException
   */
  public void print(ObjectNode node, OutputStream out) throws PssInternalException {
    try {
      m_mapper.writeValue(out, node);
    } catch (Exception e) {
      throw new InfraException(e, "error printing");
    }
  }

  /**
   * print the node to string
   * @param node
   * @return the node
   * @throws PssInternalException in case of error
   */
  public String print(ObjectNode node) throws PssInternalException {
    try {
      return m_mapper.writeValueAsString(node);
    } catch (Exception e) {
      throw new InfraException(e, "error printing");
    }
  }

  /**
   * read a node
   * @param data
   * @return the ObjectNode read
   * @throws PssInternalException
   */
  public ObjectNode readNode(String data) throws PssInternalException {
    InputStream in = new EnhancedString(data).getInputStream();
    return readNode(in, false);
  }

  /**
   * read a node as element
   * @param data
   * @return the ThinDataElement read
   * @throws PssInternalException
   */
  public InterfaceThinDataElement readNodeAsElement(String data) throws PssInternalException {
    InputStream in = new EnhancedString(data).getInputStream();
    return readNodeAsElement(in, false);
  }

  /**
   * read a node as element
   * @param input the stream to read
   * @param enableTrace
   * @return the ThinDataElement
   * @throws PssInternalException
   */
  public InterfaceThinDataElement readNodeAsElement(InputStream input, boolean enableTrace) throws PssInternalException {
    ObjectNode node = readNode(input, enableTrace);
    // The element gets a new JacksonUtil, not this one.
    ThinDataElement element = new ThinDataElement(node, new JacksonUtil());
    return element;
  }

  /**
   * read a node
   * @param input the stream to read
   * @param enableTrace
   * @return the ObjectNode read
   * @throws PssInternalException
   */
  public ObjectNode readNode(InputStream input, boolean enableTrace) throws PssInternalException {
    // When tracing is on the stream records what is read, so a parse error can show the data
    // received.
    TracedInputStream tracedStream = null;
    if (enableTrace) {
      tracedStream = new TracedInputStream(input);
      input = tracedStream;
    }
    // Wrapped so the parser does not close the caller's stream.
    NoClosingInputStream noClose = new NoClosingInputStream(input);

    try {
      ObjectMapper m_mapper = this.m_mapper;
      ObjectNode node = m_mapper.readValue(noClose, ObjectNode.class);
      return node;
    } catch (Exception e) {
      String message = "error reading jackson";
      if (null != tracedStream) {
        // No separator precedes the traced data, so the message reads "error reading jacksondata
        // read is:".
        message += "data read is:\n" + tracedStream.getReadData() + "\n";
      }
      throw new InfraException(e, message);
    }
  }

  /**
   * get a child of a parent node
   * @param root the root node providing the child
   * @param name the child name
   * @param mandatory indicates if the child must be found. If absent and mandatory : an exception is
   *          thrown.
   * @return the child node
   * @throws PssInternalException in case of error
   */
  public JsonNode getChild(JsonNode root, String name, boolean mandatory) throws PssInternalException {
    // A field present with a JSON null value is returned as a node, not as null, so it passes the
    // mandatory check.
    JsonNode child = root.get(name);
    if (null == child) {
      // A missing optional child gives null; a missing mandatory one throws.
      if (!mandatory)
        return null;
      throw new InfraException(null, "missing element " + name);
    }
    return child;
  }

  /**
   * return parameter objects corresponding to the attributes present in a jackson node
   * @param node the node
   * @return the Parameters computed
   * @throws PssInternalException in case of error
   */
  public Parameters getAttributes(JsonNode node) throws PssInternalException {

    Parameters parameters = new Parameters();

    Iterator<Map.Entry<String,JsonNode>> i = node.fields();
    while (i.hasNext()) {
      Map.Entry<String,JsonNode> e = i.next();
      String name = e.getKey();
      JsonNode value = e.getValue();
      // Every field is stored as its text form; nested objects and arrays give an empty string
      // from asText.
      parameters.setParameter(name, value.asText());
    }

    return parameters;
  }

  /**
   * get the text of an attribute
   * @param node the node containing the attribute
   * @param name the attribute name
   * @param mandatory
   * @return the attribute value
   * @throws PssInternalException in case of error
   */
  public String getAttribute(JsonNode node, String name, boolean mandatory) throws PssInternalException {
    JsonNode child = getChild(node, name, mandatory);
    if (null == child)
      return null;
    return child.asText();
  }
}
