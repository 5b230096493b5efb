package com.sydalia.javaperf.trace.plugin.xml;

/**
 * Class LevelMap: one "level-map" element, the name of a trace level and the name of the I3
 * logger level that it maps to.
 */
public class LevelMap implements java.io.Serializable
{
	/**
	 * Field _traceLevel.
	 */
	private String _traceLevel;

	/**
	 * Field _i3Level.
	 */
	private String _i3Level;

	/**
	 * Both names stay null until set.
	 */
	public String getTraceLevel()
	{
		return _traceLevel;
	}

	public String getI3Level()
	{
		return _i3Level;
	}

	public void setTraceLevel(final String traceLevel)
	{
		_traceLevel = traceLevel;
	}

	public void setI3Level(final String i3Level)
	{
		_i3Level = i3Level;
	}
}
