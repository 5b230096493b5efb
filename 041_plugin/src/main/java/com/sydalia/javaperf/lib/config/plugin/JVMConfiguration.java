/*
 * Holds the settings of one agent, loaded from and saved to an XML file rooted at "agent-config",
 * with a nested "learn-mode" section kept in a LearnModeConfiguration. The constructor loads the
 * file at once. Each getter then takes the persistence lock, calls load() and returns the field,
 * while the setters change only the in-memory field. write() serialises every field through
 * write(XMLWriter), and processXMLValue maps each element path back to its field, parsing numbers
 * and booleans from text. Fields start at their declared defaults and keep them for any element
 * the file lacks.
 */
package com.sydalia.javaperf.lib.config.plugin;

import com.sydalia.javaperf.lib.config.LearnModeConfiguration;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLUtilities;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.persistence.XMLFileBasedPersistentObject;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.FileWriter;

import org.xml.sax.Attributes;

public class JVMConfiguration extends XMLFileBasedPersistentObject implements com.sydalia.javaperf.lib.config.JVMConfiguration
{
	/**
	 * Shared by all instances and used here only to report values that fail to parse.
	 */
	private static Trace trace = Trace.getInstance(JVMConfiguration.class); 

	protected File configFile;
	protected String jvmName;
	protected String hostname;
	protected String vendor;
	protected int memloginterval = 250;
	protected int agginterval = 30;
	protected int topnsql = 5;
	protected long minSQLThreshold = 100;
	protected int maxStackDepth = 256;
	protected boolean loggerenabled = true;
	protected boolean directConnectEnabled = false;
	protected int directConnectPort = 20764;
	/**
	 * The default ".*" read as a regular expression matches any name. The text is only stored and
	 * persisted here, not compiled.
	 */
	protected String exceptionFilterByName = ".*";
	protected boolean writeActiveTransactions = true;
	protected boolean filteringEnabled = true;
	protected int filteringMaxInvocationTrees = 100;
	protected int filteringPercent = 1;
	protected int filteringThreshold = 5;
	protected boolean useStartupClass = false;
	protected String slaSettings = "";
	protected boolean sendContextToDatabase = true;
	/**
	 * Defaults to 60*60, that is 3600.
	 */
	protected int dbRefreshInterval = 60*60;

	/**
	 * The getter and setter below exchange clones with callers, so changes made outside never
	 * reach this field. Its values are persisted under the learn-mode element.
	 */
	private LearnModeConfiguration learnModeConfiguration = new LearnModeConfiguration();

	public JVMConfiguration(File configFile, String jvmName)
	{
		this.configFile = configFile;
		this.jvmName = jvmName;
		// Loading in the constructor means the fields reflect the file, where it has the elements,
		// before any getter runs.
		load();
	}

	public String getHostName()
	{
		// Every getter here follows this pattern. lock() comes before load(), so the reload and
		// the field read both happen under the persistence lock, and unlock() sits in finally so
		// an exception from load() still releases it.
		try
		{
			lock();
			load();
			return hostname;
		}
		finally
		{
			unlock();
		}
	}

	public void setHostname(String hostname)
	{
		// Setters only change the field and take neither the persistence lock nor this object's
		// monitor. Nothing reaches the file until write() is called.
		this.hostname = hostname;
	}

	public String getVendor()
	{
		try
		{
			lock();
			load();
			return vendor;
		}
		finally
		{
			unlock();
		}
	}

	public void setVendor(String vendor)
	{
		this.vendor = vendor;
	}

	public int getMemCollInterval()
	{
		try
		{
			lock();
			load();
			return memloginterval;
		}
		finally
		{
			unlock();
		}
	}

	public void setMemCollInterval(int memloginterval)
	{
		// Stored unchecked, so zero or negative values are accepted and written out as they are.
		this.memloginterval = memloginterval;
	}

	public int getAggInterval()
	{
		try
		{
			lock();
			load();
			return agginterval;
		}
		finally
		{
			unlock();
		}
	}

	public void setAggInterval(int agginterval)
	{
		this.agginterval = agginterval;
	}

	public int getTopNSql()
	{
		try
		{
			lock();
			load();
			return topnsql;
		}
		finally
		{
			unlock();
		}
	}

	public void setTopNSql(int topnsql)
	{
		this.topnsql = topnsql;
	}

	public long getMinSQLThreshold()
	{
		try
		{
			lock();
			load();
			return minSQLThreshold;
		}
		finally
		{
			unlock();
		}
	}

	public void setMinSQLThreshold(long minSQLThreshold)
	{
		// A long, so on reload it is parsed with Long.parseLong, not Integer.parseInt.
		this.minSQLThreshold = minSQLThreshold;
	}

	public boolean getDataCollEnabled()
	{
		try
		{
			lock();
			load();
			return loggerenabled;
		}
		finally
		{
			unlock();
		}
	}

	public void setDataCollEnabled(boolean loggerenabled)
	{
		this.loggerenabled = loggerenabled;
	}

	public int getMaxStackDepth()
	{
		try
		{
			lock();
			load();
			return maxStackDepth;
		}
		finally
		{
			unlock();
		}
	}

	public void setMaxStackDepth(int maxStackDepth)
	{
		this.maxStackDepth = maxStackDepth;
	}

	public boolean getIXPDirectConnectEnabled()
	{
		try
		{
			lock();
			load();
			return directConnectEnabled;
		}
		finally
		{
			unlock();
		}
	}

	public void setIXPDirectConnectEnabled(boolean directConnectEnabled)
	{
		this.directConnectEnabled = directConnectEnabled;
	}

	public int getIXPDirectConnectPort()
	{
		try
		{
			lock();
			load();
			return directConnectPort;
		}
		finally
		{
			unlock();
		}
	}

	public void setIXPDirectConnectPort(int directConnectPort)
	{
		this.directConnectPort = directConnectPort;
	}

	protected File getFile()
	{
		// write() below opens this same file for output, so reads and saves share one path.
		return configFile;
	}

	public String getExceptionFilterByName()
	{
		try
		{
			lock();
			load();
			return exceptionFilterByName;
		}
		finally
		{
			unlock();
		}
	}

	public void setExceptionFilterByName(String ex)
	{
		// There is no pattern check. A null would be written out as the text "null", because
		// write(XMLWriter) prefixes "".
		exceptionFilterByName = ex;
	}

	public boolean isFilteringEnabled()
	{
		try
		{
			lock();
			this.load();
			return filteringEnabled;
		}
		finally
		{
			unlock();
		}
	}

	public void setFilteringEnabled(boolean fm)
	{
		this.filteringEnabled = fm;
	}

	public int getFilteringMaxInvocationTrees()
	{
		try
		{
			lock();
			this.load();
			return filteringMaxInvocationTrees;
		}
		finally
		{
			unlock();
		}
	}

	public void setFilteringMaxInvocationTrees(int filteringMaxInvocationTrees)
	{
		this.filteringMaxInvocationTrees = filteringMaxInvocationTrees;
	}


	public int getFilteringPercent()
	{
		try
		{
			lock();
			this.load();
			return this.filteringPercent;
		}
		finally
		{
			unlock();
		}
	}

	public void setFilteringPercent(int fp)
	{
		this.filteringPercent = fp;
	}

	public int getFilteringThreshold()
	{
		try
		{
			lock();
			this.load();
			return this.filteringThreshold;
		}
		finally
		{
			unlock();
		}
	}

	public void setFilteringThreshold(int ft)
	{
		this.filteringThreshold = ft;
	}

	public boolean getUseStartupClass()
	{
		try
		{
			lock();
			this.load();
			return this.useStartupClass;
		}
		finally
		{
			unlock();
		}
	}

	public void setUseStartupClass(boolean us)
	{
		this.useStartupClass = us;
	}

	public String getSlaSettings()
	{
		try
		{
			lock();
			this.load();
			return this.slaSettings;
		}
		finally
		{
			unlock();
		}
	}

	public void setSlaSettings(String slaSettings)
	{
		this.slaSettings = slaSettings;
	}

	public void setWriteActiveTransactions(boolean write)
	{
		this.writeActiveTransactions = write;
	}

	public int getDbRefreshInterval()
	{
		try
		{
			lock();
			this.load();
			return this.dbRefreshInterval;
		}
		finally
		{
			unlock();
		}
	}

	public void setDbRefreshInterval(int dbRefreshInterval)
	{
		this.dbRefreshInterval = dbRefreshInterval;
	}

	public boolean getWriteActiveTransactions()
	{
		try
		{
			lock();
			this.load();
			return this.writeActiveTransactions;
		}
		finally
		{
			unlock();
		}
	}

	public void setSendContextToDatabase(boolean sendContextToDatabase)
	{
		this.sendContextToDatabase = sendContextToDatabase;
	}

	public boolean getSendContextToDatabase()
	{
		try
		{
			lock();
			this.load();
			return this.sendContextToDatabase;
		}
		finally
		{
			unlock();
		}
	}

	public synchronized void write() throws Exception
	{
		// A new FileWriter replaces any existing content of the file and encodes with the platform
		// default charset. The method is synchronized on this object, so two saves do not
		// interleave, but it does not take the persistence lock.
		FileWriter fw = new FileWriter(this.getFile());
		XMLUtilities.write(new XMLGenerator()
		{
			public void generateXML(XMLWriter out)
			{
				// Delegates to the outer object's write(XMLWriter), so the saved file holds
				// exactly what that method emits.
				JVMConfiguration.this.write(out);
			}
		}, fw);
		fw.flush();
		fw.close();
	}

	/**
	 * The element names here must match the paths in processXMLValue for each value to read back.
	 * The maxstackdepth element is written and read like the others.
	 */
	protected void write(XMLWriter out)
	{
		// Numbers and booleans are written as "" + value, which gives decimal text or
		// "true"/"false" that the parsers in processXMLValue read back. For example,
		// memloginterval 250 is written as 250 and restored by Integer.parseInt.
		out.start("agent-config");

		out.start("hostname");
		out.write(hostname);
		out.end();

		out.start("vendor");
		out.write(vendor);
		out.end();

		out.start("memloginterval");
		System.err.println("memloginterval: " + memloginterval);
		out.write("" + memloginterval);
		out.end();

		out.start("agginterval");
		System.err.println("agginterval: " + agginterval);
		out.write("" + agginterval);
		out.end();

		out.start("topnsql");
		out.write("" + topnsql);
		out.end();

		out.start("minSQLThreshold");
		out.write("" + minSQLThreshold);
		out.end();

		out.start("maxstackdepth");
		out.write("" + maxStackDepth);
		out.end();

		out.start("loggerEnabled");
		out.write("" + loggerenabled);
		out.end();

		out.start("dirconnenabled");
		out.write("" + directConnectEnabled);
		out.end();

		out.start("dirconnport");
		out.write("" + directConnectPort);
		out.end();

		out.start("exceptionFilterByName");
		out.write("" + exceptionFilterByName);
		out.end();

		out.start("writeActiveTransactions");
		out.write("" + writeActiveTransactions);
		out.end();

		out.start("filteringEnabled");
		out.write("" + filteringEnabled);
		out.end();

		out.start("filteringMaxInvocationTrees");
		out.write("" + filteringMaxInvocationTrees);
		out.end();

		out.start("filteringPercent");
		out.write("" + filteringPercent);
		out.end();

		out.start("filteringThreshold");
		out.write("" + filteringThreshold);
		out.end();

		out.start("useStartupClass");
		out.write("" + useStartupClass);
		out.end();

		out.start("slaSettings");
		out.write("" + slaSettings);
		out.end();

		out.start("sendContextToDatabase");
		out.write("" + sendContextToDatabase);
		out.end();

		out.start("dbRefreshInterval");
		out.write("" + dbRefreshInterval);
		out.end();

		// Children written inside this element end up at paths /agent-config/learn-mode/.... The
		// end() after oipFilterMaxAvgServiceTime closes learn-mode, and the last end() closes
		// agent-config.
		out.start("learn-mode");

		out.start("isEnabled");
		out.write("" + learnModeConfiguration.isEnabled());
		out.end();

		out.start("samplingIntervalMS");
		out.write("" + learnModeConfiguration.getSamplingIntervalMS());
		out.end();

		out.start("samplingDurationSec");
		out.write("" + learnModeConfiguration.getSamplingDurationSec());
		out.end();

		out.start("restDurationSec");
		out.write("" + learnModeConfiguration.getRestDurationSec());
		out.end();

		out.start("startUpDelaySec");
		out.write("" + learnModeConfiguration.getStartUpDelaySec());
		out.end();

		out.start("methodMinSamplesCount");
		out.write("" + learnModeConfiguration.getMethodMinSamplesCount());
		out.end();
		
		out.start("methodMinPercent");
		out.write("" + learnModeConfiguration.getMethodMinPercent());
		out.end();

		out.start("topNMethods");
		out.write("" + learnModeConfiguration.getTopNMethods());
		out.end();

		out.start("oipFilterMinInvocationsCount");
		out.write("" + learnModeConfiguration.getOipFilterMinInvocationsCount());
		out.end();

		out.start("oipFilterMaxAvgServiceTime");
		out.write("" + learnModeConfiguration.getOipFilterMaxAvgServiceTime());
		out.end();

		out.end();

		out.end();
		// Pushes anything the XMLWriter holds on to the FileWriter before write() flushes and
		// closes it.
		out.flush();

	}

	/**
	 * Resets nothing. An element missing from the file leaves its field at the value it already
	 * held: the declared default on the first load, or the previous value on a reload.
	 */
	protected void processXMLBegin()
	{
	}

	/**
	 * All settings live in element text, so attributes are ignored.
	 */
	protected void processXMLContext(String context, Attributes atts)
	{
	}


	protected void processXMLValue(String context, String value)
	{
		// The try covers the whole chain, so any unknown path simply falls through. A bad value,
		// for example "abc" for agginterval, makes Integer.parseInt throw NumberFormatException.
		// That error is logged with the file and path, the field keeps its value, and other
		// elements are still handled in their own calls.
		try
		{

			if ("/agent-config/hostname".equals(context))
			{
				hostname = value;
			}
			else if ("/agent-config/vendor".equals(context))
			{
				vendor = value;
			}
			else if ("/agent-config/memloginterval".equals(context))
			{
				memloginterval = Integer.parseInt(value);
			}
			else if ("/agent-config/agginterval".equals(context))
			{
				agginterval = Integer.parseInt(value);
			}
			else if ("/agent-config/topnsql".equals(context))
			{
				topnsql = Integer.parseInt(value);
			}
			else if ("/agent-config/minSQLThreshold".equals(context))
			{
				minSQLThreshold = Long.parseLong(value);
			}
			else if ("/agent-config/maxstackdepth".equals(context))
			{
				maxStackDepth = Integer.parseInt(value);
			}
			else if ("/agent-config/loggerEnabled".equals(context))
			{
				// "true" in any case turns the flag on. Any other text, such as "yes" or "1",
				// turns it off rather than keeping the old value.
				loggerenabled = "true".equalsIgnoreCase(value);
			}
			else if ("/agent-config/dirconnenabled".equals(context))
			{
				directConnectEnabled = "true".equalsIgnoreCase(value);
			}
			else if ("/agent-config/dirconnport".equals(context))
			{
				directConnectPort = Integer.parseInt(value);
			}
			else if ("/agent-config/exceptionFilterByName".equals(context))
			{
				exceptionFilterByName = value;
			}
			else if ("/agent-config/writeActiveTransactions".equals(context))
			{
				writeActiveTransactions = "true".equalsIgnoreCase(value);
			}
			else if ("/agent-config/filteringEnabled".equals(context))
			{
				filteringEnabled = "true".equalsIgnoreCase(value);
			}
			else if ("/agent-config/filteringMaxInvocationTrees".equals(context))
			{
				filteringMaxInvocationTrees = Integer.parseInt(value);
			}
			else if ("/agent-config/filteringPercent".equals(context))
			{
				filteringPercent = Integer.parseInt(value);
			}
			else if ("/agent-config/filteringThreshold".equals(context))
			{
				filteringThreshold = Integer.parseInt(value);
			}
			else if ("/agent-config/useStartupClass".equals(context))
			{
				useStartupClass = "true".equalsIgnoreCase(value);
			}
			else if ("/agent-config/slaSettings".equals(context))
			{
				slaSettings = value;
			}
			else if ("/agent-config/sendContextToDatabase".equals(context))
			{
				sendContextToDatabase = "true".equalsIgnoreCase(value);
			}
			else if ("/agent-config/dbRefreshInterval".equals(context))
			{
				dbRefreshInterval = Integer.parseInt(value);
			}
			else if ("/agent-config/learn-mode/isEnabled".equals(context))
			{
				learnModeConfiguration.setEnabled("true".equalsIgnoreCase(value));
			}
			else if ("/agent-config/learn-mode/samplingIntervalMS".equals(context))
			{
				learnModeConfiguration.setSamplingIntervalMS(Long.parseLong(value));
			}
			else if ("/agent-config/learn-mode/samplingDurationSec".equals(context))
			{
				learnModeConfiguration.setSamplingDurationSec(Long.parseLong(value));
			}
			else if ("/agent-config/learn-mode/restDurationSec".equals(context))
			{
				learnModeConfiguration.setRestDurationSec(Long.parseLong(value));
			}
			else if ("/agent-config/learn-mode/startUpDelaySec".equals(context))
			{
				learnModeConfiguration.setStartUpDelaySec(Long.parseLong(value));
			}
			else if ("/agent-config/learn-mode/methodMinSamplesCount".equals(context))
			{
				learnModeConfiguration.setMethodMinSamplesCount(Long.parseLong(value));
			}
			else if ("/agent-config/learn-mode/methodMinPercent".equals(context))
			{
				// The only floating-point setting: "2.5" parses to 2.5, while the other learn-mode
				// numbers use Long.parseLong.
				learnModeConfiguration.setMethodMinPercent(Double.parseDouble(value));
			}
			else if ("/agent-config/learn-mode/topNMethods".equals(context))
			{
				learnModeConfiguration.setTopNMethods(Long.parseLong(value));
			}
			else if ("/agent-config/learn-mode/oipFilterMinInvocationsCount".equals(context))
			{
				learnModeConfiguration.setOipFilterMinInvocationsCount(Long.parseLong(value));
			}
			else if ("/agent-config/learn-mode/oipFilterMaxAvgServiceTime".equals(context))
			{
				learnModeConfiguration.setOipFilterMaxAvgServiceTime(Long.parseLong(value));
			}

		} catch (Throwable t)
		{
			trace.log(TraceLevel.ERROR, "Error while reading configuration: " + getFile() + " in context:" + context, t);
		}
	}


	protected void processXMLEnd()
	{
	}

	/**
	 * Returns a clone, so callers can change the result without altering the stored settings.
	 * Unlike the other getters, it does not reload the file first.
	 */
	public LearnModeConfiguration getLearnModeConfiguration()
	{
		return (LearnModeConfiguration) this.learnModeConfiguration.clone();
	}

	public void setLearnModeconfiguration(LearnModeConfiguration value)
	{
		// Stores a clone of value. A null argument throws NullPointerException at value.clone().
		this.learnModeConfiguration = (LearnModeConfiguration)value.clone();
	}
}
