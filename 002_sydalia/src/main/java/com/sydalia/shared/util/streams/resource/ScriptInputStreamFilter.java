package com.sydalia.shared.util.streams.resource;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * Only lines starting with '+' (after trimming) reach the caller; all raw lines are still
 * recorded.
 */
public class ScriptInputStreamFilter implements ResourceStreamReaderInterface {
  private LineNumberReader m_reader;

  private String m_allInput = "";

  // all lines that receive with a '+' prefix should be used.
  private String m_lastLine;

  /**
   * Set by rollbackLine so the next readLine replays m_lastLine instead of reading input.
   */
  private boolean m_rollback = false;

  public ScriptInputStreamFilter(final InputStream in)
      throws PssInternalException {
    try {
      m_reader = new LineNumberReader(new InputStreamReader(in, "UTF-8"));
    } catch (IOException e) {
      throw(new InfraException(e, "error loading script result"));
    }
  }

  @Override
  public void rollbackLine() throws PssInternalException {
    // Only one line is buffered, so a second rollback without an intervening read has nothing to
    // replay.
    if (m_rollback)
      throw(new InfraException(null, "rollback cannot be called twice in a row"));

    m_rollback = true;
  }

  public String getAccumulatedStreamData() {
    return m_allInput;
  }

  // returns only lines prefixed by '+'; every line read is also kept for getAccumulatedStreamData
  @Override
  public String readLine() throws PssInternalException {
    if (m_rollback) {
      // if called rollback, return last line
      m_rollback = false;
      // Replays the last returned line, which may be null when the previous read hit end of
      // stream.
      return m_lastLine;
    }

    // read lines from input. if line is null or line starts with '+'
    // time to return. every line read is added to all input which will
    // return in getAccumulatedStreamData method.
    String line;
    while (true) {

      try {
        line = m_reader.readLine();
      } catch (IOException e) {
        throw(new InfraException(e, "error reading line from script response"));
      }

      if (line == null) {
        // Null is stored so a rollback after end of stream also replays end of stream.
        m_lastLine = null;
        break;
      }

      // The untrimmed line is kept, including lines without '+'; the string grows with every line
      // read.
      m_allInput = m_allInput + line + "\n";
      line = line.trim();
      if (line.startsWith("+")) {
        // For "+ 5:abc" this returns "5:abc".
        m_lastLine = line.substring(1).trim();
        break;
      }
    }

    return m_lastLine;
  }

  public void close() throws InfraException {
    try {
      m_reader.close();
    } catch (Exception e) {
      throw(new InfraException(e, "failed to close"));
    }
  }
}
