package com.sydalia.shared.util.streams.resource;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

/**
 * This class will be backward compatible with reading
 * code:description lines, but also add support for the new parameters.
 * New lines will look like:
 * code:description
 * PARAM id=someValue
 * PARAM id=someValue
 * ...
 * code:description
 */
public class ResourceStream {
  /**
   * Lines beginning with this prefix are parameters of the preceding resource; the prefix is
   * stripped before the name=value split.
   */
  public final static String PARAMETER = "PARAM";

  private ResourceStreamReaderInterface m_reader;

  /**
   * When false, an end of stream before a resource line yields null instead of an exception.
   */
  private boolean m_mustProvideResource = true;

  public ResourceStream(final ResourceStreamReaderInterface reader) {
    super();
    m_reader = reader;
  }

  public void setMustProvideResource(final boolean must) {
    m_mustProvideResource = must;
  }

  /**
   * builds a resource from the given first line and reads its parameters
   * from the resource stream.
   */
  public UiMessage readResource(final String resourceFirstLine)
      throws PssInternalException {
    UiMessage resource = null;
    if (resourceFirstLine == null) {
      if (m_mustProvideResource)
        throw(new InfraException(null, "missing resource line. Should "
            + "provide line in format of 'code : description'"));
      return null;
    }
    // Only the first ':' splits, so the description may itself contain colons; the code part is
    // trimmed but the description keeps its spacing.
    int pos = resourceFirstLine.indexOf(':');
    if (pos == -1)
      throw(new InfraException(null, "missing ':' in line. Line should be in" +
          " format of 'code : description'. Line is:\n" + resourceFirstLine));
    String code = resourceFirstLine.substring(0, pos).trim();
    String description = resourceFirstLine.substring(pos + 1);
    try {
      // A non-numeric code such as "12a" is rethrown as InfraException with the whole line.
      resource = new UiMessage(Integer.parseInt(code), description);
    } catch (NumberFormatException e) {
      throw(new InfraException(e, "failed parsing line(" + resourceFirstLine
          + ")"));
    }
    // Parameter lines are consumed only after the code parses, so a bad first line leaves them
    // unread.
    readParameters(resource);

    return resource;
  }

  public UiMessage readResource() throws PssInternalException {
    String line = m_reader.readLine();
    return readResource(line);
  }

  private void readParameters(UiMessage resource) throws PssInternalException {
    while (true) {
      String line = m_reader.readLine();
      if (line == null)
        return;

      // A non-parameter line belongs to the next resource, so it is pushed back for the next
      // readResource call.
      if (!line.startsWith(PARAMETER)) {
        m_reader.rollbackLine();
        return;
      }
      line = line.substring(PARAMETER.length()).trim();
      int pos = line.indexOf('=');
      if (pos == -1)
        throw(new InfraException(null, "missing '=' in line. Parameter line should"
            + " be in format of 'PARAM name=value'. Line is: " + line));
      // Name and value are split at the first '=', so the value may contain '='; neither side is
      // trimmed further.
      String name = line.substring(0, pos);
      String value = line.substring(pos + 1);
      resource.setParameter(name, value);
    }

  }

  /**
   * reads all resource data from input stream and build
   * all resources from it.
   * @return list of all resources found in stream.
   */
  public UiMessages readAllResources() throws Exception {
    // An empty stream throws on the first read because m_mustProvideResource starts true, unless
    // the caller set it false.
    UiMessages messages = new UiMessages();
    while (true) {
      UiMessage message = readResource();
      if (message == null)
        return messages;

      messages.add(message);
      // after the first resource was read, the end of the stream
      // is no longer an error.
      m_mustProvideResource = false;
    }
  }

}
