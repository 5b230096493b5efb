package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.shared.util.logger.Level;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * This class provides a mapping of TraceLevel to I3 Logger Level that can be used by the
 * I3LoggerHandler
 */
public class I3LoggerTraceLevelMap {

    /**
     * Shared instance built eagerly with the default mappings; handlers may still create their own
     * maps.
     */
    private static I3LoggerTraceLevelMap instance = new I3LoggerTraceLevelMap();

    public static final Level DEFAULT_I3_LOGGER_LEVEL = Level.FINEST;
    
    private HashMap levelMap = new HashMap();

    public I3LoggerTraceLevelMap() {
	setDefaultMappings();
    }
    
    public static I3LoggerTraceLevelMap getInstance() {
	return instance;
    }

    /**
     * Return the I3 Logger Level representation of the <code>traceLevel</code>.
     * If a mapping from traceLevel does not exist, the default (
     * {@link #DEFAULT_I3_LOGGER_LEVEL}) is returned.
     * 
     * @param traceLevel
     * @return The I3 Logger Level mapped from <code>traceLevel</code>, or
     * {@link #DEFAULT_I3_LOGGER_LEVEL} if there is no mapping from traceLevel.
     */
    public Level getI3LoggerLevel(TraceLevel traceLevel) {
	// The first lookup takes no lock; on a miss it looks again under the lock, since writers put
	// into the map only while holding it.
	Level level = (Level) levelMap.get(traceLevel);
	if (level == null)
	    synchronized (this) {
		level = (Level) levelMap.get(traceLevel);
	    }

	// Unmapped or null levels fall back to FINEST rather than being dropped.
	if (level == null) {
	    level = DEFAULT_I3_LOGGER_LEVEL;
	}
	return level;
    }

    /**
     * Set a one-to-one mapping of <code>traceLevelName</code> to
     * <code>i3LoggerLevelName</code>.
     * @param traceLevelName The name of a case-insensitive TraceLevel.
     * @param i3LoggerLevelName The name of a case-insensitive I3 Logger Level. This value is
     * also format independant (it will strip out leading and trailing blanks and
     * uppercase the passed value).
     * @throws UnknownLevelNameException If there are any problems with
     * <code>traceLevelName</code> or <code>i3LoggerLevelName</code>
     */
    public void setLevelMapping(String traceLevelName, String i3LoggerLevelName) throws UnknownLevelNameException {
	TraceLevel traceLevel = null;
	Level i3LoggerLevel = null;
	if (traceLevelName != null)
	    traceLevel = TraceLevel.findByName(StringUtilities.upper(traceLevelName.trim()));
	if (i3LoggerLevelName != null)
	    try {
		// The level is resolved by reflection as a static field of Level with that name, so only
		// declared constant names are accepted.
		Field i3LevelStaticFinal = Level.class.getDeclaredField(StringUtilities.upper(i3LoggerLevelName.trim()));
		if (i3LevelStaticFinal != null)
		    i3LoggerLevel = (Level) i3LevelStaticFinal.get(null);
	    } catch (Throwable t) {
		TraceTrace.ignored(this, t);
		// ignore - attempt to retrieve the static final failed
	    }
	// A mapping is stored only when both names resolve; otherwise the exception says which name
	// failed, and a null name counts as unknown.
	if (traceLevel != null && i3LoggerLevel != null)
	    /*
	     * traceLevelName is a valid TraceLevel name and i3LoggerLevelName is
	     * a valid I3 Logger Level name - map trace level to i3 level
	     */
	    setLevelMapping(traceLevel, i3LoggerLevel);
	else if (traceLevel == null && i3LoggerLevel == null)
	    // traceLevelName and i3LoggerLevelName are not valid names
	    throw new UnknownLevelNameException("TraceLevel '" + traceLevelName
		    + "' and I3 Logger Level '" + i3LoggerLevelName
		    + "' are both unknown.", traceLevelName,
		    i3LoggerLevelName);
	else if (traceLevel == null)
	    // traceLevelName is not a valid TraceLevel name
	    throw new UnknownLevelNameException("TraceLevel '" + traceLevelName
		    + "' is unknown.", traceLevelName,
		    i3LoggerLevelName);
	else
	    // i3LoggerLevelName is not a valid Level name
	    throw new UnknownLevelNameException("I3 Logger Level '"
		    + i3LoggerLevelName + "' is unknown.", traceLevelName,
		    i3LoggerLevelName);
    }

    /**
     * Sets a one-to-one mapping between <code>traceLevel</code> and
     * <code>i3LoggerLevel</code>.
     * 
     * @param traceLevel the TraceLevel that serves as the "key" to the
     * <code>i3LoggerLevel</code>.
     * @param i3LoggerLevel the I3 Logger Level that is mapped by
     * <code>traceLevel</code>.
     */
    public void setLevelMapping(TraceLevel traceLevel, Level i3LoggerLevel) {
        synchronized (this) {
            levelMap.put(traceLevel, i3LoggerLevel);
        }
    }
    
    /**
     * Clear all current TraceLevel to I3 Logger Level mappings
     */
    public void clearMappings() {
	synchronized (this) {
	    levelMap.clear();
	}
    }

    /**
     * This method sets up the default mappings of TraceLevels to I3 Levels for
     * the I3 Logger Handler. These mappings are defined as follows:
     * <table cellpadding='5' cellspacing='2' border='1' align='center'>
     * <tr align="center" bgcolor="#C0C0C0">
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000"><b>I3 Logger Level</b></font></td>
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000"><b>TraceLevel</b></font></td>
     * </tr>
     * <tr valign="top" bgcolor="#86C0FF">
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000">SEVERE</font></td>
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000">FATAL, ERROR</font></td>
     * </tr>
     * <tr valign="top" bgcolor="#86C0FF">
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000">WARNING</font></td>
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000">WARNING</font></td>
     * </tr>
     * <tr valign="top" bgcolor="#86C0FF">
     * <td><font face="Verdana, Arial, Helvetica" size="2" color="#000000">INFO
     * </font></td>
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000">SYSTEM</font></td>
     * </tr>
     * <tr valign="top" bgcolor="#86C0FF">
     * <td><font face="Verdana, Arial, Helvetica" size="2" color="#000000">CONFIG
     * </font></td>
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000">INFO</font></td>
     * </tr>
     * <tr valign="top" bgcolor="#86C0FF">
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000">FINE</font></td>
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000">DEBUG</font></td>
     * </tr>
     * <tr valign="top" bgcolor="#86C0FF">
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000">FINER</font></td>
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000">VERBOSE</font></td>
     * </tr>
     * <tr valign="top" bgcolor="#86C0FF">
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000">FINEST</font></td>
     * <td><font face="Verdana, Arial, Helvetica" size="2"
     * color="#000000">DIAGNOSTIC</font></td>
     * </tr>
     * </table>
     */
    public void setDefaultMappings() {
	// Clearing first means mappings added earlier are not kept alongside the defaults.
	clearMappings();
	synchronized (this) {
	    // FATAL and ERROR both map to SEVERE, so the map is many-to-one, and the reverse lookup is
	    // ambiguous.
	    levelMap.put(TraceLevel.FATAL, Level.SEVERE);
	    levelMap.put(TraceLevel.ERROR, Level.SEVERE);
	    levelMap.put(TraceLevel.WARNING, Level.WARNING);
	    levelMap.put(TraceLevel.SYSTEM, Level.INFO);
	    levelMap.put(TraceLevel.INFO, Level.CONFIG);
	    levelMap.put(TraceLevel.DEBUG, Level.FINE);
	    levelMap.put(TraceLevel.VERBOSE, Level.FINER);
	    levelMap.put(TraceLevel.DIAGNOSTIC, Level.FINEST);
	}
    }
}
