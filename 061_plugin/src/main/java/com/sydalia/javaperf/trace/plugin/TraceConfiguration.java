/*
 * Holds the process-wide trace configuration: one instance, created and registered when the class
 * initializes, that maps subsystem, handler and formatter names to their parsed XML config
 * objects. A reload picks the trace XML file (a bootstrap property first, then the application's
 * trace file name) and parses it. When anything on that path fails, it parses a configuration
 * generated in memory instead. Either way processTraceConfig rebuilds the three name maps under
 * the instance lock and then fires a change event. Lookups by name take the same lock, while the
 * exposed map views are live read-only windows onto the same maps.
 */
package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.trace.plugin.xml.FormatterConfig;
import com.sydalia.javaperf.trace.plugin.xml.HandlerConfig;
import com.sydalia.javaperf.trace.plugin.xml.SubsystemConfig;
import com.sydalia.javaperf.trace.plugin.xml.TraceConfig;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.Utilities;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The trace configuration used to configure subsystems with handlers.
 *
 */
public final class TraceConfiguration extends Configuration
{
  /**
   * Gets the trace configuration.
   * @return the trace configuration.
   */
  public static TraceConfiguration getInstance()
  {
    // Returns the single instance created by the static field initializer, which the static block
    // registers right after creating it.
    return instance;
  }

  /**
   * Constructs a new trace configuration.
   */
  private TraceConfiguration()
  {
  }

  /**
   * Called by reload() to refresh current configuration.
   * @param resources resources the configuration value contain.
   */
  protected void reload( Collection resources )
  {
    // Until the base class reports the configuration initialized, a reload returns without
    // touching the file resource or the maps.
    if( !isInitialized() )
      return;

    // The previous file is removed as a resource before the current choice is added back below, so
    // a changed path does not leave the old file registered as well.
    if( traceXML != null )
      removeFileResource( traceXML );

    // A non-empty indepth.j2ee.trace.config property always wins. The fallback to the application
    // trace file runs only while traceXML is null, so once a file has been chosen, a later reload
    // with the property unset keeps using that same file.
    String applicationConfigFile = BootstrapProperties.getInstance().getProperty( "indepth.j2ee.trace.config" );
    if( applicationConfigFile != null && !"".equals( applicationConfigFile ) )
      traceXML = new File( applicationConfigFile );
    if( traceXML == null )
      traceXML = getConfigurationFile( ConfigManager.getApplicationTraceFileName() );

    // Null here means neither source named a file. No resource is added, and the FileReader
    // constructor below then throws NullPointerException, which the Throwable handler turns into
    // the default configuration.
    if( traceXML != null )
      addFileResource( traceXML );

    // Logged before parsing; with no file the message reads "null", because StringBuffer appends a
    // null object that way.
    TraceTrace.log( new StringBuffer().append( "Loading trace configuration from " ).append( traceXML ).toString() );

    // The field is reset to an empty config before parsing. If parsing fails it stays empty, even
    // though the maps are then filled from the default configuration.
    traceConfig = new TraceConfig();

    FileReader reader = null;

    try
    {
      reader = new FileReader( traceXML );

      traceConfig = TraceConfig.unmarshal( reader );
    }
    catch ( ExceptionInInitializerError eiie )
    {
        // An ExceptionInInitializerError wraps the real failure of a static initializer, so its
        // cause is logged rather than the wrapper.
        TraceTrace.log( new StringBuffer().append( "Could not load trace configuration from " ).append( traceXML ).append( "." ).toString(), eiie.getCause());

	// Both failure branches fall back and return, so the final processTraceConfig call runs only
	// for a successfully parsed file; useDefaultConfiguration processes its own config.
	useDefaultConfiguration();

	return;
    }
    catch( Throwable unexpected )
    {
      TraceTrace.log( new StringBuffer().append( "Could not load trace configuration from " ).append( traceXML ).append( "." ).toString(), unexpected );

      useDefaultConfiguration();

      return;
    }
    finally
    {
      // reader is still null when the FileReader constructor threw, so there is nothing to close.
      // A close failure is only reported and does not stop the parsed configuration from being
      // processed.
      if( reader != null )
      {
        try
        {
          reader.close();
        }
        catch( Throwable unexpected )
        {
          TraceTrace.unexpected( this, unexpected );
        }
      }
    }

    processTraceConfig( traceConfig );
  }

  /**
   * Reads the bootstrap property with the given name and looks it up as a trace level; an unset
   * property gives null without calling findByName.
   */
  public static TraceLevel getTraceLevel( String property )
  {
    String level = BootstrapProperties.getInstance().getProperty( property );
    return level != null ? TraceLevel.findByName( level ) : null;
  }

  /**
   * Use the default configuration if we fail to find or parse
   * the real config file or there is some other problem.
   */
  private void useDefaultConfiguration()
  {
    // An explicit indepth.j2ee.trace.level wins; otherwise the level is INFO in debug mode and
    // SYSTEM otherwise. Example: property unset and ConfigManager.getDebug() true gives every
    // generated subsystem the level INFO.
    String level = BootstrapProperties.getInstance().getProperty( "indepth.j2ee.trace.level" );
    if( level == null )
      level = ConfigManager.getDebug() ? "INFO" : "SYSTEM";

    TraceTrace.log( new StringBuffer().append( "Using default trace configuration (" ).append( level ).append( ")." ).toString() );

    TraceConfig traceConfig = null;

    try
    {
      traceConfig =  TraceConfig.unmarshal( getDefaultTraceConfig( level ) );
    }
    catch( Throwable unexpected )
    {
      // Returning here skips processing, so the maps keep whatever the last successful load put in
      // them and no change event is fired.
      TraceTrace.log( "Could not load default trace configuration" );
      return;
    }

    processTraceConfig( traceConfig );
  }

  private Reader getDefaultTraceConfig( String level )
  {
    // The default configuration is written as XML text into memory and returned as a reader, so it
    // goes through the same TraceConfig.unmarshal path as a file.
    CharArrayWriter buffer = new CharArrayWriter();
    PrintWriter out = new PrintWriter( buffer );

    out.println( "<?xml version=\"1.0\"?>" );
    out.println( "<trace>" );

    // Maps each trace level to an i3 logger level; several trace levels can share one, e.g. FATAL
    // and ERROR both map to SEVERE.
    out.println( "<i3logger-mapping-config>" );
    out.println( "  <level-map>" );
    out.println( "    <trace-level>FATAL</trace-level>" );
    out.println( "    <i3-level>SEVERE</i3-level>" );
    out.println( "  </level-map>" );
    out.println( "  <level-map>" );
    out.println( "    <trace-level>ERROR</trace-level>" );
    out.println( "    <i3-level>SEVERE</i3-level>" );
    out.println( "  </level-map>" );
    out.println( "  <level-map>" );
    out.println( "    <trace-level>WARNING</trace-level>" );
    out.println( "    <i3-level>WARNING</i3-level>" );
    out.println( "  </level-map>" );
    out.println( "  <level-map>" );
    out.println( "    <trace-level>SYSTEM</trace-level>" );
    out.println( "    <i3-level>INFO</i3-level>" );
    out.println( "  </level-map>" );
    out.println( "  <level-map>" );
    out.println( "    <trace-level>INFO</trace-level>" );
    out.println( "    <i3-level>CONFIG</i3-level>" );
    out.println( "  </level-map>" );
    out.println( "  <level-map>" );
    out.println( "    <trace-level>DEBUG</trace-level>" );
    out.println( "    <i3-level>FINE</i3-level>" );
    out.println( "  </level-map>" );
    out.println( "  <level-map>" );
    out.println( "    <trace-level>VERBOSE</trace-level>" );
    out.println( "    <i3-level>FINER</i3-level>" );
    out.println( "  </level-map>" );
    out.println( "  <level-map>" );
    out.println( "    <trace-level>DIAGNOSTIC</trace-level>" );
    out.println( "    <i3-level>FINEST</i3-level>" );
    out.println( "  </level-map>" );
    out.println( "</i3logger-mapping-config>" );

    // Four handlers are declared: a console handler and three I3LoggerHandler entries that differ
    // only in LoggerAlias. The spaces around names are removed by the trimming in
    // processTraceConfig, so " Console " is stored under "Console".
    out.println( "<handler-config>" );
    out.println( "  <name> Console </name>" );
    out.println( "  <type> com.sydalia.javaperf.trace.ConsoleHandler </type>" );
    out.println( "</handler-config>" );

    out.println( "<handler-config>" );
    out.println( "  <name> InstrumenterLog </name>" );
    out.println( "  <type> com.sydalia.javaperf.trace.I3LoggerHandler </type>" );
    out.println( "  <property>" );
    out.println( "    <name> LoggerAlias </name>" );
    // The ${indepth.j2ee.jvm_id} placeholder is written literally; nothing in this method expands
    // it.
    out.println( "    <value> j2ee.${indepth.j2ee.jvm_id}.instrumenter </value>" );
    out.println( "  </property>" );
    out.println( "</handler-config>" );

    out.println( "<handler-config>" );
    out.println( "  <name> OverInstrumentationProtectionLog </name>" );
    out.println( "  <type> com.sydalia.javaperf.trace.I3LoggerHandler </type>" );
    out.println( "  <property>" );
    out.println( "    <name> LoggerAlias </name>" );
    out.println( "    <value> j2ee.${indepth.j2ee.jvm_id}.oip </value>" );
    out.println( "  </property>" );
    out.println( "</handler-config>" );

    out.println( "<handler-config>" );
    out.println( "  <name> TACLog </name>" );
    out.println( "  <type> com.sydalia.javaperf.trace.I3LoggerHandler </type>" );
    out.println( "  <property>" );
    out.println( "    <name> LoggerAlias </name>" );
    out.println( "    <value> j2ee.${indepth.j2ee.jvm_id}.Tac </value>" );
    out.println( "  </property>" );
    out.println( "</handler-config>" );

    out.println( "<subsystem-config>" );
    out.println( "  <name> com.sydalia.javaperf </name>" );
    // Each of the five subsystems gets the same chosen level; e.g. level DEBUG writes "  <level>
    // DEBUG </level>" into every subsystem entry.
    out.println( new StringBuffer().append( "  <level> " ).append( level ).append( " </level>" ).toString() );
    out.println( "  <handler-ref>" );
    out.println( "    <name> Console </name>" );
    out.println( "  </handler-ref>" );
    out.println( "</subsystem-config>" );

    out.println( "<subsystem-config>" );
    out.println( "  <name> com.sydalia.javaperf.instrument </name>" );
    out.println( new StringBuffer().append( "  <level> " ).append( level ).append( " </level>" ).toString() );
    out.println( "  <handler-ref>" );
    out.println( "    <name> Console </name>" );
    out.println( "  </handler-ref>" );
    out.println( "  <handler-ref>" );
    out.println( "    <name> InstrumenterLog </name>" );
    out.println( "  </handler-ref>" );
    out.println( "</subsystem-config>" );

    out.println( "<subsystem-config>" );
    out.println( "  <name> com.sydalia.javaperf.log.CommandServerLoader </name>" );
    out.println( new StringBuffer().append( "  <level> " ).append( level ).append( " </level>" ).toString() );
    out.println( "  <handler-ref>" );
    out.println( "    <name> InstrumenterLog </name>" );
    out.println( "  </handler-ref>" );
    out.println( "</subsystem-config>" );

    out.println( "<subsystem-config>" );
    out.println( "  <name> com.sydalia.javaperf.tac </name>" );
    out.println( new StringBuffer().append( "  <level> " ).append( level ).append( " </level>" ).toString() );
    out.println( "  <handler-ref>" );
    out.println( "    <name> Console </name>" );
    out.println( "  </handler-ref>" );
    out.println( "  <handler-ref>" );
    out.println( "    <name> TACLog </name>" );
    out.println( "  </handler-ref>" );
    out.println( "</subsystem-config>" );

    out.println( "<subsystem-config>" );
    out.println( "  <name> com.sydalia.javaperf.runtime.OverInstrumentationProtectionHandler </name>" );
    out.println( new StringBuffer().append( "  <level> " ).append( level ).append( " </level>" ).toString() );
    out.println( "  <handler-ref>" );
    out.println( "    <name> OverInstrumentationProtectionLog </name>" );
    out.println( "  </handler-ref>" );
    out.println( "  <handler-ref>" );
    out.println( "    <name> Console </name>" );
    out.println( "  </handler-ref>" );
    out.println( "</subsystem-config>" );

    out.println( "</trace>" );
    // Closing the PrintWriter flushes it into the CharArrayWriter before the characters are copied
    // out; the returned reader works on that copy.
    out.close();
    return new CharArrayReader( buffer.toCharArray() );
  }

  private void processTraceConfig( TraceConfig traceConfig )
  {
        // The three maps are rebuilt under the instance lock that the synchronized getters also
        // take, so a lookup never sees a map half cleared or half filled.
        synchronized( this )
        {

            subsystemConfigMap.clear();

            for( Enumeration configs = traceConfig.enumerateSubsystemConfig(); configs.hasMoreElements(); )
            {
                SubsystemConfig subsystemConfig = (SubsystemConfig)configs.nextElement();
                // Null entries are skipped, a null name is stored under "", and for a duplicate
                // name the later entry replaces the earlier one.
                if( subsystemConfig == null )
                    continue;

                String name = subsystemConfig.getName();
                if( name == null )
                    name = "";
                else
                    name = name.trim();

                subsystemConfigMap.put( name, subsystemConfig );
            }

            handlerConfigMap.clear();

            for( Enumeration configs = traceConfig.enumerateHandlerConfig(); configs.hasMoreElements(); )
            {
                HandlerConfig handlerConfig = (HandlerConfig)configs.nextElement();
                if( handlerConfig == null )
                    continue;

                // Handler and formatter names go through Utilities.trim, and a null result is
                // stored under "" just as for subsystems.
                String name = Utilities.trim( handlerConfig.getName() );
                if( name == null )
                    name = "";
                handlerConfigMap.put( name, handlerConfig );
            }

            formatterConfigMap.clear();

            for( Enumeration configs = traceConfig.enumerateFormatterConfig(); configs.hasMoreElements(); )
            {
                FormatterConfig formatterConfig = (FormatterConfig)configs.nextElement();
                if( formatterConfig == null )
                    continue;

                String name = Utilities.trim( formatterConfig.getName() );
                if( name == null )
                    name = "";
                formatterConfigMap.put( name, formatterConfig );
            }
        }

    // The change event fires only after all three maps are rebuilt and the lock is released.
    fireConfigurationChanged();
  }

  public Map getSubsystemConfigMap()
  {
    // The views are live, so each rebuild shows through them, but reads through a view do not take
    // the instance lock.
    return subsystemConfigMapView;
  }

  public synchronized SubsystemConfig getSubsystemConfig( String subsystem )
  {
    return (SubsystemConfig)subsystemConfigMap.get( subsystem );
  }

  public Map getHandlerConfigMap()
  {
    return handlerConfigMapView;
  }

  public synchronized HandlerConfig getHandlerConfig( String name )
  {
    return (HandlerConfig)handlerConfigMap.get( name );
  }

  public Map getFormatterConfigMap()
  {
    return formatterConfigMapView;
  }

  public synchronized FormatterConfig getFormatterConfig( String name )
  {
    return (FormatterConfig)formatterConfigMap.get( name );
  }

  /**
   * The file chosen by the last reload; it is kept across reloads and decides whether the fallback
   * lookup runs.
   */
  private File traceXML;

  private TraceConfig traceConfig;

  private final Map subsystemConfigMap = new HashMap();
  private final Map subsystemConfigMapView = Collections.unmodifiableMap( subsystemConfigMap );

  private final Map handlerConfigMap = new HashMap();
  private final Map handlerConfigMapView = Collections.unmodifiableMap( handlerConfigMap );

  private final Map formatterConfigMap= new HashMap();
  private final Map formatterConfigMapView = Collections.unmodifiableMap( formatterConfigMap );

  private static final long serialVersionUID = 1L;
  /**
   * Created by the static initializer before the static block below calls register on it.
   */
  private static final TraceConfiguration instance = new TraceConfiguration();

  static
  {
    instance.register();
  }
}
