package com.sydalia.javaperf.heatseeker.console;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A character-stream to save tabular data with a configurable delimiter.
 * Columns that contain the delimiter or a double quote are enclosed in
 * double quotes, with embedded double quotes doubled.
 */
public class TabularContentWriter extends FilterWriter
{
  /**
   * Create a character-stream for tabular content.
   *
   * @param out      a Writer object to provide the underlying stream.
   * @param delimiterChar the character that separates columns.
   */
  public TabularContentWriter(Writer out, int delimiterChar)
  {
    super(out);
    this.delimiterChar = delimiterChar;
  }

  /**
   * Begin the tabular content
   */
  public void startContent()
  {
  }

  /**
   * Begin a row
   */
  public void startRow()
  {
    delimit = false;
  }

  /**
   * Write a column.
   *
   * @param chars  Array of characters
   * @param offset Offset from which to start writing characters
   * @param length Number of characters to write
   * @throws IOException If an I/O error occurs
   */
  public void column(char chars[], int offset, int length) throws IOException
  {
    // A delimiter is written before every column except the first of a row; startRow resets this.
    if (delimit)
      write(delimiterChar);
    delimit = true;
    boolean quoted = false;
    int ihlimit = offset + length;
    int ih = offset;
    // The column is scanned first so quoting is used only when the delimiter or a double quote
    // appears.
    while (!quoted && ih < ihlimit)
    {
      if (chars[ih] == (char)delimiterChar ||
        chars[ih] == '"')
        quoted = true;
      else
        ih++;
    }
    if(!quoted)
      write(chars, offset, length);
    else
    {
      // The enclosing quotes go straight to the underlying stream, while the content goes through
      // this writer's write.
      out.write('"');
      ih = offset;
      while (ih < ihlimit)
      {
        int ii = ih;
        while (ii < ihlimit && chars[ii] != '"')
        {
            ii++;
        }
        write(chars, ih, ii - ih);
        if (ii < ihlimit)
        {
          write('"');
          write('"');
        }
        // Each embedded quote is written doubled and then skipped, so a"b becomes "a""b".
        ih = ii + (ii < ihlimit ? 1 : 0);
      }
      out.write('"');
    }
  }

  /**
   * Write a column.
   *
   * @param string the column's text
   * @throws IOException If an I/O error occurs
   */
  public void column(String string) throws IOException
  {
    column(string.toCharArray(), 0, string.length());
  }

  /**
   * Write an end-of-row
   */
  public void endRow() throws IOException
  {
    // Rows always end with CR LF, whatever the platform's line separator.
    write('\r');
    write('\n');
  }

  /**
   * End the tabular content by flushing the stream
   */
  public void endContent() throws IOException
  {
    flush();
  }

  // instance variables
  private boolean delimit;
  private int delimiterChar;
}
