/*
 * Reads aspect definitions from a Properties set and, for each aspect name, builds one of five
 * aspect kinds chosen by that name's type property, registering it with the AOP plugin under the
 * same name. Every setting lives under a key of the form aspect.<name><suffix>; getProperty builds
 * these keys and enforces the mandatory ones. A static set of names already created is shared by
 * all instances, so each definition is built only once, while attaching an aspect to methods
 * happens on every setAspects call. A failure in one aspect is logged and does not stop the
 * others.
 */
package com.sydalia.javaperf.aop.exitpoints;

import com.sydalia.javaperf.aop.plugin.AOPInstrumenter;
import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.lib.aggregator.HashingProvider;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Instrumenter used to overcome instrumentation complexities. This instrumenter
 * allows Intelligent method manipulation that can be controlled by
 * configuration file.
 **/
public class CustomExitPointsInstrumenter extends AOPInstrumenter {
	/**
	 * The trace logger's Class is loaded lazily through classForName and cached in
	 * instrumenterClass.
	 */
	private static final BootstrapTrace trace = BootstrapTrace.getInstance(CustomExitPointsInstrumenter.instrumenterClass == null
			? (instrumenterClass = classForName("com.sydalia.javaperf.aop.exitpoints.CustomExitPointsInstrumenter"))
			: CustomExitPointsInstrumenter.instrumenterClass);
	private static final long serialVersionUID = 1L;
	private static final String ASPECTS_NAME_PROPERTY = "aspects";
	private static final String ASPECT_PREFIX = "aspect.";
	private static final String INVOCATION_TYPE_PROPERTY = ".invocationType";
	private static final String NAME_PATTERN_PROPERTY = ".namePattern";
	private static final String FULL_NAME_PATTERN_PROPERTY = ".fullNamePattern";
	private static final String DESTINATION_PATTERN_PROPERTY = ".destinationPattern";
	private static final String CORRELATION_ARGUMENT_PROPERTY = ".correlationArgument";
	private static final String ASPECT_TYPE_PROPERTY = ".type";
	private static final String ASPECT_HANDLER_PROPERTY = ".handler.class";
	protected static final String INJECT_METHOD_SIGNATURE_PROPERTY = ".injectMethodSignature";
	protected static final String INJECTION_PATTERN_PROPERTY = ".injectionPattern";
	private static final String EXTRACT_METHOD_SIGNATURE_PROPERTY = ".extractMethodSignature";
	private static final String EXTRACTION_PATTERN_PROPERTY = ".extractionPattern";
	private static final String HASHING_PROVIDER_PROPERTY = ".hashingProvider";
	/**
	 * Besides a plain integer index, the correlationArgument property accepts these two words:
	 * return maps to -1 and this maps to index 0.
	 */
	private static final String RETURN_CORRELATION_ARGUMENT = "return";
	private static final String THIS_CORRELATION_ARGUMENT = "this";
	/**
	 * Accepted values of the type property; registerAspects compares them ignoring case.
	 */
	private static final String ASPECT_TYPE_EXIT_POINT = "exitPoint";
	private static final String ASPECT_TYPE_NAME_EXTRACTOR = "nameExtractor";
	private static final String ASPECT_TYPE_COLOR_INJECTOR = "colorInjector";
	private static final String ASPECT_TYPE_COLOR_EXTRACTOR = "colorExtractor";
	private static final String ASPECT_TYPE_METHOD = "method";
	
	/**
	 * Settings used by createDefaultExitPointAspect, which passes no full name pattern, no
	 * destination pattern and no hashing provider.
	 */
	public static final String DEFAULT_ASPECT_NAME = "DefaultExitPointAspect";
	public static final String DEFAULT_ASPECT_NAME_PATTERN = "${class}.${method}";
	public static final String DEFAULT_ASPECT_INVOCATION_TYPE = "CustomExit";
	public static final String DEFAULT_ASPECT_SMARTLINK_TYPE = "C1";
	
	/**
	 * Names of aspect definitions already built, shared across instances; it also serves as the
	 * lock that serializes registerAspects.
	 */
	private static Set createdAspectDefinitions = new HashSet();

	/**
	 * Sets the aspects property. This property describes all the aspects that
	 * this instrumenter will instruct on. Usually the aspects element is an
	 * aspect name that will be used in subsequent configuration patterns.
	 * 
	 * @param properties
	 *            The aspects
	 */
	public void setAspects(Properties properties) {
		// Builds any new definitions and also attaches every listed aspect to methods.
		registerAspects(properties, true);
	}

	/**
	 * Sets the aspects defined in the property list but does not attach them to
	 * any methods.
	 * {@link #setAspects(Properties)}
	 * 
	 * @param properties
	 *            The aspects
	 */
	public void setAspectsDefinitions(Properties properties) {
		registerAspects(properties, false);
	}

	/**
	 * Walks the names returned by getList for the aspects property. A name not seen before is
	 * recorded and built by the factory its type selects. When attachMethodAspects is true, every
	 * listed name is attached, including names created on earlier calls.
	 */
	private void registerAspects(Properties properties, boolean attachMethodAspects) {
		synchronized (createdAspectDefinitions) {
			trace.log(BootstrapTraceLevel.DEBUG, "Loading custom exit points aspects definitions");
			Iterator aspectIterator = getList(properties, ASPECTS_NAME_PROPERTY).iterator();

			if (!aspectIterator.hasNext()) {
				trace.log(BootstrapTraceLevel.DEBUG, "No aspects found");
				return;
			}

			while (aspectIterator.hasNext()) {
				String aspectName = (String) aspectIterator.next();

				try {
					// The name is recorded before the aspect is built, so a definition that fails
					// here is not retried on a later call.
					if (!createdAspectDefinitions.contains(aspectName)) {
						createdAspectDefinitions.add(aspectName);
						String aspectType = properties
								.getProperty(new StringBuffer().append(ASPECT_PREFIX).append(aspectName)
										.append(ASPECT_TYPE_PROPERTY).toString());

						// If the type property is missing, nothing is created and nothing is
						// logged, yet the name is still attached below when requested.
						if (aspectType != null) {
							if (aspectType.equalsIgnoreCase(ASPECT_TYPE_EXIT_POINT)) {
								createExitPointAspect(aspectName, properties);
							} else if (aspectType.equalsIgnoreCase(ASPECT_TYPE_METHOD)) {
								createMethodAspect(aspectName, properties);
							} else if (aspectType.equalsIgnoreCase(ASPECT_TYPE_NAME_EXTRACTOR)) {
								createNameExtractorAspect(aspectName, properties);
							} else if (aspectType.equalsIgnoreCase(ASPECT_TYPE_COLOR_INJECTOR)) {
								createColorInjectorAspect(aspectName, properties);
							} else if (aspectType.equalsIgnoreCase(ASPECT_TYPE_COLOR_EXTRACTOR)) {
								createColorExtractorAspect(aspectName, properties);
							} else {
								trace.log(BootstrapTraceLevel.WARNING,
										new StringBuffer().append("Unknown aspect type : ").append(aspectType)
												.toString());
							}
						}
					}

					// Before the properties reach addAspect, the handler class property is set to
					// the aspect name itself, which ties the attachment to the aspect registered
					// under that name.
					if (attachMethodAspects) {
						properties.put(new StringBuffer().append(ASPECT_PREFIX).append(aspectName)
								.append(ASPECT_HANDLER_PROPERTY).toString(), aspectName);
						super.addAspect(properties, aspectName);
					}
				} catch (Throwable t) {
					trace.log(BootstrapTraceLevel.ERROR,
							new StringBuffer().append("Error creating aspect: ").append(aspectName).toString(), t);
				}
			}

			trace.log(BootstrapTraceLevel.DEBUG, "Finished loading custom exit points aspects definitions");
		}
	}
		
	/**
	 * Nothing in this method checks createdAspectDefinitions, so each call registers a fresh
	 * default aspect under DEFAULT_ASPECT_NAME.
	 */
	public static void createDefaultExitPointAspect() {
		final CustomExitPointAspect aspect = new CustomExitPointAspect(
				DEFAULT_ASPECT_NAME,
				DEFAULT_ASPECT_INVOCATION_TYPE,
				DEFAULT_ASPECT_NAME_PATTERN,
				null,
				null,
				null);
		
		AOPPlugIn.getAOPPlugIn().registerMethodAspect(DEFAULT_ASPECT_NAME, aspect);
	}		
		
	/**
	 * The invocation type and name pattern are mandatory; the full name pattern and hashing
	 * provider are optional and become null when absent or empty.
	 */
	private void createMethodAspect(String name, Properties props) {
		try {
			String invocationType;
			String namePattern;
			String fullNamePattern;
			HashingProvider hashingProvider = null;

			invocationType = getProperty(props, name, INVOCATION_TYPE_PROPERTY, true);
			namePattern = getProperty(props, name, NAME_PATTERN_PROPERTY, true);
			fullNamePattern = getProperty(props, name, FULL_NAME_PATTERN_PROPERTY, false);

			String hashingProviderString = getProperty(props, name, HASHING_PROVIDER_PROPERTY, false);
			// An unknown hashing provider name only produces a warning; the aspect is still
			// registered with a null provider.
			if (hashingProviderString != null) {
				hashingProvider = HashingProvider.getHashingProvider(hashingProviderString);

				if (hashingProvider == null) {
					trace.log(BootstrapTraceLevel.WARNING,
							new StringBuffer().append("Unknown hashing provider: ").append(hashingProviderString)
									.append(" for custom method ").append(name).append(". possible values are:")
									.append(" ").append(HashingProvider.getHashingProvidersNames()).toString());
				}
			}

			AOPPlugIn.getAOPPlugIn().registerMethodAspect(name,
					new CustomMethodAspect(name, invocationType, namePattern, fullNamePattern, hashingProvider));

			trace.log(BootstrapTraceLevel.DEBUG,
					new StringBuffer().append("Created custom method aspect: ").append(name).toString());
		} catch (Throwable e) {
			trace.log(BootstrapTraceLevel.ERROR,
					new StringBuffer().append("Error reading custom method \"").append(name)
							.append("\" cunfiguration, exit will not be reported.").toString(),
					e);
		}
	}
	
	/**
	 * Works like createMethodAspect, and additionally reads an optional destination pattern for
	 * the exit point aspect.
	 */
	private void createExitPointAspect(String exitName, Properties props) {
		try {
			String invocationType, namePattern, fullNamePattern, destinationPattern;
			HashingProvider hashingProvider = null;

			invocationType = getProperty(props, exitName, INVOCATION_TYPE_PROPERTY, true);
			namePattern = getProperty(props, exitName, NAME_PATTERN_PROPERTY, true);
			fullNamePattern = getProperty(props, exitName, FULL_NAME_PATTERN_PROPERTY, false);
			destinationPattern = getProperty(props, exitName, DESTINATION_PATTERN_PROPERTY, false);

			String hashingProviderString = getProperty(props, exitName, HASHING_PROVIDER_PROPERTY, false);
			if (hashingProviderString != null) {
				hashingProvider = HashingProvider.getHashingProvider(hashingProviderString);

				if (hashingProvider == null) {
					trace.log(BootstrapTraceLevel.WARNING,
							new StringBuffer().append("Unknown hashing provider: ").append(hashingProviderString)
									.append(" for exit point ").append(exitName).append(". possible values are:")
									.append(" ").append(HashingProvider.getHashingProvidersNames()).toString());
				}
			}

			AOPPlugIn.getAOPPlugIn().registerMethodAspect(exitName,
					new CustomExitPointAspect(exitName, invocationType, namePattern, fullNamePattern, destinationPattern,
							hashingProvider));

			trace.log(BootstrapTraceLevel.DEBUG,
					new StringBuffer().append("Created Custom Exit Point Aspect: ").append(exitName).toString());
		} catch (Throwable e) {
			trace.log(BootstrapTraceLevel.ERROR,
					new StringBuffer().append("Error reading custom exit point \"").append(exitName)
							.append("\" cunfiguration, exit will not be reported.").toString(),
					e);
		}
	}

	private void createNameExtractorAspect(String extractorName, Properties props) {
		try {
			// Parses the mandatory correlation argument after trimming it: " Return " gives -1,
			// "this" gives 0 and "2" gives 2. A value such as "x" throws NumberFormatException,
			// which the catch below logs, and the extractor is not registered.
			int correlationArgument = 0;
			String tmpCorrelationArgument = getProperty(props, extractorName, CORRELATION_ARGUMENT_PROPERTY, true);
			String namePattern;

			tmpCorrelationArgument = tmpCorrelationArgument.trim();
			if (tmpCorrelationArgument.equalsIgnoreCase(RETURN_CORRELATION_ARGUMENT)) {
				correlationArgument = -1;
			} else if (tmpCorrelationArgument.equalsIgnoreCase(THIS_CORRELATION_ARGUMENT)) {
				correlationArgument = 0;
			} else {
				correlationArgument = Integer.parseInt(tmpCorrelationArgument);
			}

			namePattern = getProperty(props, extractorName, NAME_PATTERN_PROPERTY, true);

			AOPPlugIn.getAOPPlugIn().registerMethodAspect(extractorName,
					new CustomExitPointNameExtractorAspect(extractorName, namePattern, correlationArgument));

			trace.log(BootstrapTraceLevel.DEBUG,
					new StringBuffer().append("Created Custom Exit Point Name Extractor Aspect: ")
							.append(extractorName).toString());
		} catch (Throwable e) {
			trace.log(BootstrapTraceLevel.ERROR,
					new StringBuffer().append("Error reading name extractor \"").append(extractorName)
							.append("\" cunfiguration, exit will not be reported.").toString(),
					e);
		}
	}

	/**
	 * Both the injection method signature and the injection pattern are mandatory. This method is
	 * protected, so subclasses can replace how injectors are built.
	 */
	protected void createColorInjectorAspect(String injectorName, Properties properties) {
		try {
			trace.log(BootstrapTraceLevel.DEBUG, "CustomExitPointsInstrumenter.createColorInjectorAspect begin");

			String injectMethodSignature = getProperty(properties, injectorName, INJECT_METHOD_SIGNATURE_PROPERTY,
					true);
			String injectionPattern = getProperty(properties, injectorName, INJECTION_PATTERN_PROPERTY, true);

			AOPPlugIn.getAOPPlugIn().registerMethodAspect(injectorName,
					new CustomExitPointColorInjector(injectionPattern, injectMethodSignature));
			trace.log(BootstrapTraceLevel.DEBUG,
					new StringBuffer().append("CustomExitPointsInstrumenter.createColorInjectorAspect end. ")
							.append("Created CustomExitPointColorInjector ").append("for injectorName:")
							.append(injectorName).toString());
		} catch (Throwable t) {
			trace.log(BootstrapTraceLevel.ERROR,
					new StringBuffer().append("Error reading color injector \"").append(injectorName)
							.append("\" cunfiguration, color will not be injected.").toString(),
					t);
		}
	}

	/**
	 * Reads the mandatory extract method signature and extraction pattern and passes them to
	 * CustomColorExtractor. This path does not log on success.
	 */
	private void createColorExtractorAspect(String aspectName, Properties properties) {
		try {
			String injectMethodSignature = getProperty(properties, aspectName, EXTRACT_METHOD_SIGNATURE_PROPERTY,
					true);
			String injectionPattern = getProperty(properties, aspectName, EXTRACTION_PATTERN_PROPERTY, true);

			AOPPlugIn.getAOPPlugIn().registerMethodAspect(aspectName,
					new CustomColorExtractor(injectionPattern, injectMethodSignature));
		} catch (Throwable t) {
			trace.log(BootstrapTraceLevel.ERROR,
					new StringBuffer().append("Error reading color extractor \"").append(aspectName)
							.append("\" cunfiguration, color will not be extracted.").toString(),
					t);
		}
	}
	
	/**
	 * Builds the key from the prefix, the name and the suffix; for example, name db with
	 * .namePattern gives aspect.db.namePattern. An empty value counts as absent: a mandatory one
	 * throws, and an optional one returns null.
	 */
	protected static String getProperty(Properties props, String name, String property, boolean mandatory)
			throws Exception {
		String val = props.getProperty(new StringBuffer().append(ASPECT_PREFIX).append(name).append(property).toString());

		if (mandatory && (val == null || val.length() == 0)) {
			throw new Exception(new StringBuffer().append("Missing ").append(property).append(" property from aspect ")
					.append(name).toString());
		}

		return (val == null || val.length() == 0) ? null : val;
	}

	public void dumpOn(PrintWriter out) {
		dumpOn(out, "");
	}

	/**
	 * Prints the simple class name, then every created definition name shared across instances,
	 * then each attached aspect from the inherited aspects collection at a deeper indent. The
	 * closing brace is printed without a newline.
	 */
	public void dumpOn(PrintWriter out, String indent) {
		String nindent = new StringBuffer().append("  ").append(indent).toString();
		String className = this.getClass().getName();
		out.print(className.substring(className.lastIndexOf(".") + 1));
		out.println(" {");

		if (createdAspectDefinitions != null && createdAspectDefinitions.size() > 0) {
			out.print(nindent);
			out.print("Created aspects definitions: ");
			Iterator defItr = createdAspectDefinitions.iterator();
			while (defItr.hasNext()) {
				String def = (String) defItr.next();
				out.print(" ");
				out.print(def);
			}
			out.println();
		}

		if (aspects != null && aspects.size() > 0) {
			Iterator aspectsItr = aspects.iterator();
			while (aspectsItr.hasNext()) {
				Aspect curAspect = (Aspect) aspectsItr.next();
				out.print(nindent);
				curAspect.dumpOn(out, nindent);
			}
		}

		out.print(indent);
		out.print("}");
	}
	static Class instrumenterClass;

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError with the original as cause, so the
	 * static trace initializer needs no checked exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
