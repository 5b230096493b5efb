/*
 * Initializes the plug-in's tracing: it forces the trace configuration to load and registers
 * factories that build each known handler and formatter type from its type name. It then hands the
 * configuration to a FormattedTraceManager. It also pushes and pops the manager's latent trace
 * context once and builds the message formatter chain for one subsystem name. getTraceManager
 * exposes that same manager instance.
 */
package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.plugin.PlugInContext;
import com.sydalia.javaperf.trace.AbstractTracePlugIn;
import com.sydalia.javaperf.trace.LatentTraceContext;
import com.sydalia.javaperf.trace.TraceManager;
import com.sydalia.javaperf.util.Configuration;

/**
 * Plugin that initializes the JAVAPERF tracing system.
 * 
 */
public class TracePlugIn extends AbstractTracePlugIn {

  protected void initialize( PlugInContext plugInContext )
    throws Exception
  {
    // Just referencing the trace configuration will ensure it is initialized.
    TraceConfiguration traceConfiguration = TraceConfiguration.getInstance();

    // register trace handler extensions.
    HandlerFactoryExtensionManager.registerHandlerFactoryExtension( "com.sydalia.javaperf.trace.ConsoleHandler", new HandlerFactoryExtension() {
      // Each handler factory ignores the requested className and builds its handler under the
      // given name. The keys match <type> strings used in configuration, such as the default
      // configuration's com.sydalia.javaperf.trace.ConsoleHandler and I3LoggerHandler.
      public Handler createHandler( String className, String name ) throws ClassNotFoundException {
        return( new ConsoleHandler( name ) );
      }
    } );
    HandlerFactoryExtensionManager.registerHandlerFactoryExtension( "com.sydalia.javaperf.trace.FileHandler", new HandlerFactoryExtension() {
      public Handler createHandler( String className, String name ) throws ClassNotFoundException {
        return( new FileHandler( name ) );
      }
    } );
    HandlerFactoryExtensionManager.registerHandlerFactoryExtension( "com.sydalia.javaperf.trace.I3LoggerHandler", new HandlerFactoryExtension() {
      public Handler createHandler( String className, String name ) throws ClassNotFoundException {
        return( new I3LoggerHandler( name ) );
      }
    } );
    HandlerFactoryExtensionManager.registerHandlerFactoryExtension( "com.sydalia.javaperf.trace.J2CI3LoggerHandler", new HandlerFactoryExtension() {
      public Handler createHandler( String className, String name ) throws ClassNotFoundException {
        return( new J2CI3LoggerHandler( name ) );
      }
    } );
    HandlerFactoryExtensionManager.registerHandlerFactoryExtension( "com.sydalia.javaperf.trace.WindowFileHandler", new HandlerFactoryExtension() {
      public Handler createHandler( String className, String name ) throws ClassNotFoundException {
        return( new WindowFileHandler( name ) );
      }
    } );
    // register trace formatter extensions.
    FormatterFactoryExtensionManager.registerFormatterFactoryExtension( "com.sydalia.javaperf.trace.DefaultFormatter", new FormatterFactoryExtension() {
      // Formatter factories ignore both arguments and return a new formatter on every call.
      public Formatter createFormatter( String className, String name ) throws ClassNotFoundException {
        return( new DefaultFormatter() );
      }
    } );
    FormatterFactoryExtensionManager.registerFormatterFactoryExtension( "com.sydalia.javaperf.trace.BootstrapFormatter", new FormatterFactoryExtension() {
      public Formatter createFormatter( String className, String name ) throws ClassNotFoundException {
        return( new BootstrapFormatter() );
      }
    } );

    // initialize the trace manager from the trace configuration.
    traceManager.configurationChanged( (Configuration)traceConfiguration );

    LatentTraceContext latentTraceContext = traceManager.getLatentTraceContext();
  
	latentTraceContext.push();
	latentTraceContext.pop();
	
	// Builds and caches MessageFormatter instances for com.sydalia.javaperf.log.yyy and, by the
	// parent rule, for "com.sydalia.javaperf.log.", "com.sydalia.javaperf.", "com.sydalia.",
	// "com." and ".", unless a Messages.xml names another parent. Each one reads its Messages.xml
	// if it exists.
	MessageFormatter.getMessageFormatter( "com.sydalia.javaperf.log.yyy" );
  }

  /**
   * Returns the manager created with the plug-in instance, so it is non-null even before
   * initialize runs and is the same object the configuration was applied to.
   */
  public TraceManager getTraceManager()
  {
    return( traceManager );
  }

  // this provides support for formatting.
  private FormattedTraceManager traceManager = new FormattedTraceManager();
}
