package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.lib.io.InputStreamUtilities;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XPath;
import com.sydalia.javaperf.lib.xml.XPathFactory;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceLocal;
import com.sydalia.javaperf.trace.TraceTrace;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Message formatters. Messages for a subsystem are defined in
 * an XML file configured against the subsystem.
 * E.g.:
 * For subsystem name com.sydalia.javaperf.test.trace, there should be a XML file with
 * following structure:
 * <messages
 *  xsi="http://www.w3.org/2001/XMLSchema-instance"
 *  xsi:schemaLocation="javaperf-messages-1_0.xsd">
 *
 *   <parent>parent-subsystem</parent>
 *   <message>
 *     <id>TEST0001</id>
 *     <format level="INFO">this is foobar $parameter{0}</format>
 *   </message>
 * </messages>
 *
 * If the parent subsystem name is provided, that'll be the parent of this message formatter.
 * Otherwise, the parent of a message formatter for subsystem com.sydalia.javaperf.test.trace
 * is com.sydalia.javaperf.test; the parent of com.sydalia.javaperf.test is com.sydalia.javaperf;
 * and so on up to .; the formatter for . has no parent.
 * The messages are supposed to be placed at ${indepth.j2ee.home}/etc/trace/messages/[subsystem path]Messages.xml
 * where [subsystem path] equals subsystem with periods replaced by slashes.
 */
public final class MessageFormatter
{
  /**
   * Gets the message formatter corresponding to the specified trace.
   * I.e., the one for trace's subsystem.
   * @param trace the trace for which to retrieve the message formatter.
   * @return the corresponding message formatter.
   */
  public static MessageFormatter getMessageFormatter( Trace trace )
  {
    // The formatter is cached per trace, so the subsystem lookup runs once per trace.
    MessageFormatter messageFormatter = (MessageFormatter)traceLocal.get( trace );
    if( messageFormatter == null )
    {
      messageFormatter = getMessageFormatter( trace.getSubsystem() );
      traceLocal.set( trace, messageFormatter );
    }
    return messageFormatter;
  }

  /**
   * Gets the message formatter for the specified subsystem.
   * @param subsystem the subsystem to query.
   * @return the corresponding message formatter.
   */
  public static MessageFormatter getMessageFormatter( String subsystem )
  {
    // The map is synchronized, so this first read is safe; the lock is held over a miss, and the
    // second lookup under it keeps two threads from building two formatters for one subsystem.
    MessageFormatter messageFormatter = (MessageFormatter)messageFormatterBySubsystem.get( subsystem );
    if( messageFormatter == null )
    {
      synchronized( messageFormatterBySubsystem )
      {
        messageFormatter = (MessageFormatter)messageFormatterBySubsystem.get( subsystem );
        if( messageFormatter == null )
        {
          // The constructor resolves its parent through getMessageFormatter while this lock is
          // held, so a whole ancestor chain is built under one lock.
          messageFormatter = new MessageFormatter( subsystem );
          messageFormatterBySubsystem.put( subsystem, messageFormatter );
        }
      }
    }
    return messageFormatter;
  }

  /**
   * Constructs a new message formatter for the specified subsystem.
   * @param subsystem new message formatter's subsystem.
   */
  MessageFormatter( String subsystem )
  {
    this.subsystem = subsystem;
    final int length = subsystem.length();
    // Searching from length - 2 skips a trailing separator, so "a.b." yields parent "a." and "a$b"
    // yields "a.", not the name itself.
    final int index = Math.max( subsystem.lastIndexOf( ".", length - 2 ), subsystem.lastIndexOf( "$", length - 2 ) );
    String parentName;
    // A name with no separator before its last character has "." as its parent, the root of every
    // chain.
    if( index < 0 )
      parentName = ".";
    else
      parentName = new StringBuffer().append( subsystem.substring( 0, index ) ).append( "." ).toString();

    InputStream in = null;
    try
    {
      // The path is expanded through the trace configuration, so placeholders in the fixed prefix
      // resolve against its properties.
      String name = TraceConfiguration.getInstance().expand( new StringBuffer().append( "${indepth.j2ee.home}/etc/trace/messages/" ).append( subsystem.replace( '.', '/' ) ).append( "Messages.xml" ).toString() );

      in = new FileInputStream(name);
      if( in != null )
      {
        XPath messagesXPath = XPathFactory.getInstance().createXPath( in );

        for( Iterator messageIterator = messagesXPath.getIterator( "messages/message" ); messageIterator.hasNext(); )
        {
          XPath messageXPath = (XPath)messageIterator.next();

          Message message = new Message( messageXPath );
          // A later message with the same id replaces an earlier one from the same file.
          messageByMessageID.put( message.getMessageID(), message );
        }

        // An explicit parent element overrides the parent derived from the name.
        String configuredParentName = StringUtilities.trim( messagesXPath.getStringIf( "parent" ) );
        if( configuredParentName != null )
          parentName = configuredParentName;
      }
    }
    catch( Throwable ignored )
    {
      // A missing or unreadable file is only logged at DEBUG; the formatter stays empty and still
      // links to its parent.
      TraceTrace.log( TraceLevel.DEBUG, this, "ignored", ignored );
    }
    finally
    {
      InputStreamUtilities.close( in );
    }

    MessageFormatter parentMessageFormatter = null;
    // Without this check "." would be its own parent and recurse forever.
    if( parentName != null && !parentName.equals( subsystem ) )
      parentMessageFormatter = getMessageFormatter( parentName );
    this.parentMessageFormatter = parentMessageFormatter;
  }

  /**
   * Finds the message with the specified message id in this
   * message formatter.
   * @param messageID find message with this id.
   * @return the message with the specified message id.
   */
  public Message findMessageByMessageID( String messageID )
  {
    Message message = null;
    MessageFormatter messageFormatter = this;

    // Walks the parent chain until some formatter defines the id.
    while( message == null && messageFormatter != null )
    {
      message = (Message)messageFormatter.messageByMessageID.get( messageID );
      if( message == null )
        messageFormatter = messageFormatter.parentMessageFormatter;
    }

    if( message == null )
      return null;

    // Copies an inherited message into this formatter so the next lookup for it needs no walk;
    // this map is synchronized.
    if( messageFormatter != this )
      messageByMessageID.put( message.getMessageID(), message );
    return message;
  }

  public String toString()
  {
    return subsystem;
  }

  private final String subsystem;
  private final Map messageByMessageID = Collections.synchronizedMap( new HashMap() );
  private final MessageFormatter parentMessageFormatter;

  private static final TraceLocal traceLocal = new TraceLocal();
  private static final Map messageFormatterBySubsystem = Collections.synchronizedMap( new WeakHashMap() );

  public static final class Message
  {
    Message( XPath messageXPath )
    {
      this.messageID = StringUtilities.trim( messageXPath.getStringIf( "id" ) );
      Format format = null;

      // Only the last format element is kept when several are given.
      for( Iterator formatIterator = messageXPath.getIterator( "format" ); formatIterator.hasNext(); )
        format = new Format( (XPath)formatIterator.next() );
      this.format = format;
    }

    public String getMessageID()
    {
      return messageID;
    }

    public Format getDefaultFormat()
    {
      return format;
    }

    private final String messageID;
    private final Format format;
  }

  public static final class Format
  {
    Format( XPath formatXPath )
    {
      String content = formatXPath.getStringIf( "." );
      if( content == null )
        content = "";
      // format() compacts this array while copying literal text.
      chars = content.toCharArray();

      String level = formatXPath.getStringIf( "@level" );
      if( level != null )
        level = level.trim();
      // A missing or unknown level attribute is passed on as null.
      traceLevel = TraceLevel.findByName( level );
    }

    /**
     * Replaces each "$...}" with its expansion. For "x $parameter{0} y" with parameters {"A"} the
     * result is "x A y"; a placeholder that does not expand, or a "$" with no closing brace, is
     * copied as written.
     */
    public String format( Object[] parameters )
    {
      StringBuffer buffer = new StringBuffer();

      char ch = 0;
      for( int index = 0, length = chars.length; index < length; )
      {
        if( chars[ index ] == '$' )
        {
          int end = index + 1;
          while( end < length && (ch = chars[ end ]) != '}' )
            ++end;

          String replacement = null;
          // end stays inside the array only if the scan stopped on a brace.
          if( end < length && ch == '}' )
          {
            String expression = new String( chars, index + 1, end - (index + 1) );
            ++end;
            replacement = expand( parameters, expression );
          }

          if( replacement == null )
            replacement = new String( chars, index, end - index );
          buffer.append( replacement );
          index = end;
        }
        else
        {
          int end = index;
          int last = index;
          while( end < length && (ch = chars[ end ]) != '$' )
            chars[ last++ ] = chars[ end++ ];
          buffer.append( chars, index, last - index );
          index = end;
        }
      }
      return buffer.toString();
    }

    private String expand( Object[] parameters, String expression )
    {
      String namespace = "";
      String name = null;
      String data = null;

      final int length = expression.length();
      int index = 0;
      char ch = 0;
      // The expression is "namespace{name" with an optional ",data"; the closing brace was removed
      // by the caller.
      for( ; index < length; ++index )
      {
        ch = expression.charAt( index );
        if( ',' == ch || '{' == ch )
          break;
      }
      if( ch == '{' )
      {
        namespace = expression.substring( 0, index );
        ++index;

        int begin = index;
        for( ; index < length; ++index )
        {
          ch = expression.charAt( index );
          if( ',' == ch )
            break;
        }
        name = expression.substring( begin, index );
        ++index;
      }
      else
      {
        // With no '{' the namespace stays empty, so only the "parameter{n}" form expands.
        name = expression.substring( 0, index );
        ++index;
      }

      if( ch == ',' )
        data = expression.substring( index );
      return expand( parameters, namespace, name, data );
    }

    private String expand( Object[] parameters, String namespace, String name, String data )
    {
      String replacement = null;

      if( "parameter".equals( namespace ) )
      {
        try
        {
          // An index out of range or a null array leaves the placeholder unexpanded.
          replacement = String.valueOf( parameters[ Integer.parseInt( name ) ] );
        }
        catch( RuntimeException ignored )
        {
        }
      }
      return replacement;
    }

    public TraceLevel getTraceLevel()
    {
      return traceLevel;
    }

    private final TraceLevel traceLevel;
    private final char[] chars;
  }
}
