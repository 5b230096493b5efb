/*
 * Static helpers shared by the collector code: two comparators for ActivityRecord objects and two
 * level-checking logger wrappers. It also holds regex-based parsing of color strings (root part,
 * root URL, sequence, identifiers, depth), hash and base64 conversions, a flag-file check for TAC
 * debugging, and chunked writing to a channel. The number formatter and compiled patterns are
 * created once in static fields. The static initializer then fixes the formatter's decimal
 * separator before any call to toString uses it.
 */
package com.sydalia.insight.shared.stc;

import com.sydalia.insight.shared.tacInfra.TacBase64;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.hash.ConsistentHashValue;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generic utility methods for the collector sub-packages
 */
public final class CollectorUtils {
    /**
     * Throwing here means the class cannot be instantiated, even by reflection; every member is
     * static.
     */
    private CollectorUtils() {
        throw new AssertionError();
    }

    /**
     * Orders ascending by grade, e.g. grades 2.0 and 3.5 give -1, the opposite of Action's
     * descending order. A first argument that is not an ActivityRecord returns -1 before the
     * second is checked, so non-records are put ahead.
     */
    public static final Comparator TOPN_GRADE_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            if (!(o1 instanceof AbstractSmartlinkCollector.ActivityRecord)) {
                return -1;
            }
            if (!(o2 instanceof AbstractSmartlinkCollector.ActivityRecord)) {
                return 1;
            }
            double grade1 = ((AbstractSmartlinkCollector.ActivityRecord) o1).getTopnGrade();
            double grade2 = ((AbstractSmartlinkCollector.ActivityRecord) o2).getTopnGrade();
            return grade1 < grade2 ? -1 : grade1 > grade2 ? 1 : 0;
        }
    };

    /**
     * Same type guard as above; two ActivityRecords are ordered by their own compareTo.
     */
    public static final Comparator ACTIVITY_RECORD_COMPARATOR =
        new Comparator() {
            public int compare(Object o1, Object o2) {
                if (!(o1 instanceof AbstractSmartlinkCollector.ActivityRecord)) {
                    return -1;
                }
                if (!(o2 instanceof AbstractSmartlinkCollector.ActivityRecord)) {
                    return 1;
                }
                return ((AbstractSmartlinkCollector.ActivityRecord) o1).compareTo(o2);
            }
        };
    
    
    /**
     * Returns the text between the first ':' and the first '|', e.g. "S-12:abc|x" gives "abc".
     * Returns null for null, empty, or a string missing either character. The ':' must come before
     * the '|', or substring throws.
     */
    public static String getHashFromWCRootColor(String color){
    	if (color != null && color.length() > 0){
    		int startIdx = color.indexOf(':');
    		int endIdx = color.indexOf('|');
    		if (endIdx == -1 || startIdx == -1)
    			return null;
    		String newBase64HV = color.substring(startIdx + 1, endIdx);
    		return newBase64HV;
    	}

    	return null;
    }
    
    public static final SmartlinkLoggerInterface CONSUMER_LOGGER = new SmartlinkLoggerInterface() {
        // Loaded once when the class initializes and shared by every caller of CONSUMER_LOGGER.
        private final Logger logger = LogService.loadLogger("com.sydalia.smartlink.collector", null, "IN", "INBA", null, null, false, "insight.consumer");

        public boolean isDebugLevelFine() {
            return logger.isLoggerLevelEnabled(Level.FINE);
        }
        
        public boolean isDebugLevelFiner() {
            return logger.isLoggerLevelEnabled(Level.FINER);
        }

        public void logFine(String msg) {
            log(Level.FINE, "-1", msg, null, null);
        }

        public void logFineMsg(String msg, String[] params) {
            log(Level.FINE, "-1", msg, params, null);
        }
        
        public void logFine(String msg, Object data) {
            log(Level.FINE, "-1", msg, new Object[] { data }, null);
        }

        public void logConfig(String msg) {
            log(Level.CONFIG, "-1", msg, null, null);
        }
        
        // The alternateText argument is ignored by every wrapper; message-id calls pass the id
        // with no text, while free-text calls pass "-1" as the id.
        public void logInfo(String msgId, String alternateText, String[] params) {
            log(Level.INFO, msgId, null, params, null);
          }
        
        public void logFiner(String msg) {
            log(Level.FINER, "-1", msg, null, null);
        }

        public void logWarning(String msg, String alternateText) {
            log(Level.WARNING, "-1", msg, null, null);
        }
        
        public void logWarning(String msgId, String alternateText, Object[] params) {
            log(Level.WARNING, msgId, null, params, null);
        }
        
        
        public void logWarning(String msgId, String alternateText, Object[] params, Throwable aThrowable) {
            log(Level.WARNING, msgId, null, params, aThrowable);
        }
        
        
        public void logWarning(String msgId, String alternateText, String[] params) {
            log(Level.WARNING, msgId, null, params, null);
        }
        
        public void logWarning(String msgId, String alternateText, String[] params, Throwable aThrowable) {
            log(Level.WARNING, msgId, null, params, aThrowable);
        }

        public void logSevere(String msgId, String alternateText, String[] params) {
            log(Level.SEVERE, msgId, null, params, null);
        }
        
        public void logSevere(String msgId, String alternateText, String[] params, Throwable aThrowable) {
            log(Level.SEVERE, msgId, null, params, aThrowable);
        }

        // The level check comes first, so the costly stack capture happens only for messages that
        // will be logged. Index 0 is this method and 1 is the public wrapper, so index 2 is the
        // wrapper's caller, whose class and method are recorded. This holds only while each
        // wrapper calls log directly.
        private void log(Level aLevel, String aMsgId, String aMessage, Object[] aParamArray, Throwable aThrowable) {
            if (!logger.isLoggerLevelEnabled(aLevel)) {
              return;
            }
            // Make sure we don't make inadvertent calls to other logging methods in the below logging calls.
            StackTraceElement e = new Throwable().fillInStackTrace().getStackTrace()[2];
            logger.log(aLevel, e.getClassName(), e.getMethodName(), aMsgId, aMessage, aParamArray, null, aThrowable, null);
        }
    };

    public static final SmartlinkLoggerInterface COLLECTOR_LOGGER = new SmartlinkLoggerInterface() {
        // Same wrappers as CONSUMER_LOGGER, but bound to a separately configured logger.
        private final Logger logger = LogService.loadLogger("smartlink.collector", null, "IS", "IS", null, null, false, null);

        public boolean isDebugLevelFine() {
            return logger.isLoggerLevelEnabled(Level.FINE);
        }
        
        public boolean isDebugLevelFiner() {
            return logger.isLoggerLevelEnabled(Level.FINER);
        }

        public void logFine(String msg) {
            log(Level.FINE, "-1", msg, null, null);
        }

        public void logFineMsg(String msg, String[] params) {
            log(Level.FINE, "-1", msg, params, null);
        }
        
        public void logFine(String msg, Object data) {
            log(Level.FINE, "-1", msg, new Object[] { data }, null);
        }

        public void logConfig(String msg) {
            log(Level.CONFIG, "-1", msg, null, null);
        }
        
        public void logInfo(String msgId, String alternateText, String[] params) {
            log(Level.INFO, msgId, null, params, null);
          }
        
        public void logFiner(String msg) {
            log(Level.FINER, "-1", msg, null, null);
        }

        public void logWarning(String msg, String alternateText) {
            log(Level.WARNING, "-1", msg, null, null);
        }
        
        public void logWarning(String msgId, String alternateText, Object[] params) {
            log(Level.WARNING, msgId, null, params, null);
        }
        
        
        public void logWarning(String msgId, String alternateText, Object[] params, Throwable aThrowable) {
            log(Level.WARNING, msgId, null, params, aThrowable);
        }
        
        
        public void logWarning(String msgId, String alternateText, String[] params) {
            log(Level.WARNING, msgId, null, params, null);
        }
        
        public void logWarning(String msgId, String alternateText, String[] params, Throwable aThrowable) {
            log(Level.WARNING, msgId, null, params, aThrowable);
        }

        public void logSevere(String msgId, String alternateText, String[] params) {
            log(Level.SEVERE, msgId, null, params, null);
        }
        
        public void logSevere(String msgId, String alternateText, String[] params, Throwable aThrowable) {
            log(Level.SEVERE, msgId, null, params, aThrowable);
        }

        private void log(Level aLevel, String aMsgId, String aMessage, Object[] aParamArray, Throwable aThrowable) {
            if (!logger.isLoggerLevelEnabled(aLevel)) {
              return;
            }
            // Make sure we don't make inadvertent calls to other logging methods in the below logging calls.
            StackTraceElement e = new Throwable().fillInStackTrace().getStackTrace()[2];
            logger.log(aLevel, e.getClassName(), e.getMethodName(), aMsgId, aMessage, aParamArray, null, aThrowable, null);
        }
    };

    /**
     * Prints at most three fraction digits and no trailing zeros, e.g. 2.34567 becomes "2.346" and
     * 1.0 becomes "1".
     */
    private final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###.###");

    /**
     * find takes the earliest match: a lone "D", or "S-" plus everything up to the next '-' or
     * '~'. For "S-12:C-7~3" the result is "S-12:C".
     */
    private static final Pattern ROOT_COLOR_PATTERN = Pattern.compile("(D|S-[^-~]*)");
    /**
     * Group 1 is "D" or "S-", digits and ':'. Group 2 is what follows, up to '-', '~' or '|'. For
     * "S-12:abc|x-5" group 2 is "abc".
     */
    private static final Pattern EXTRACT_ROOT_COLOR_URL_PATTERN = Pattern.compile("(D|S-\\d*:)([^-~|]*)");
    /**
     * A '#' and the run after it, stopping before '-', '~', ',' or ':'. The lookahead requires
     * that run to end at one of those, whitespace or the string end. For "S-1#42-7" the match is
     * "#42".
     */
    private static final Pattern SEQUENCE_PATTERN = Pattern.compile("#[^-~,:]*(?=-|~|,|\\s|$|:)");
    /**
     * Greedy, so it spans from a '|' to the last later '|' that has no '-' in between. For
     * "a|x|y|b" the whole "|x|y|" matches and removeIdentifiersFromColor returns "a||b".
     */
    private static final Pattern COLOR_IDENTIFIERS_PATTERN = Pattern.compile("(\\|[^-]*\\|)");
    
    
    static {
        // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back. Fixing
        // '.' keeps output like "2.346" even when the default locale uses a comma.
        final DecimalFormatSymbols symbols = DECIMAL_FORMAT.getDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        DECIMAL_FORMAT.setDecimalFormatSymbols(symbols);
    }

    public static String toString(double aValue) {
        return DECIMAL_FORMAT.format(aValue);
    }

    public static String extractRootColor(String aColor) throws PssInternalException {
        final Matcher matcher = ROOT_COLOR_PATTERN.matcher(aColor);

        if (matcher.find()) {
            return matcher.group();
        }
        
        throw new PssInternalException("Color has bad format: " + aColor);
    }

    public static String extractRootColorUrl(String aFullColor) throws PssInternalException {
        final Matcher matcher = EXTRACT_ROOT_COLOR_URL_PATTERN.matcher(aFullColor);

        if (matcher.find()) {
            return matcher.group(2);
        }
        
        throw new PssInternalException("Color has bad format: " + aFullColor);
    }
    
    /**
     * Any color without a root match counts as not WC rather than throwing. "S-12:C-7" gives root
     * "S-12:C" and so true.
     */
    public static boolean rootIsWc(String aColor) {
        final String rootColor;
        try {
            rootColor = extractRootColor(aColor);
        } catch (PssInternalException e) {
            return false;
        }
        return rootColor.endsWith(":C");
    }

    public static String getSequenceFromColor(String aColor) throws PssInternalException {
        final Matcher matcher = SEQUENCE_PATTERN.matcher(aColor);
        // Returns an empty string when there is no '#', e.g. "S-1#42-7" gives "42".
        return matcher.find() ? matcher.group().substring(1)/* skip the leading # */ : "";
    }

    public static String removeSequenceFromColor(String aColor) throws PssInternalException {
        final Matcher matcher = SEQUENCE_PATTERN.matcher(aColor);
        // Removes every sequence, not just the first, so "S-1#42-7#5" becomes "S-1-7".
        return matcher.replaceAll("");
    }
    
    public static String removeIdentifiersFromColor(String aColor) {
        final Matcher matcher = COLOR_IDENTIFIERS_PATTERN.matcher(aColor);
        return matcher.replaceAll("||");
    }
    
    public static boolean isRoot(String aColor) {
    	// Null-safe and exact; a longer color such as "S-12:C" is not a root here.
    	return aColor != null && (aColor.equals("S") || aColor.equals("D"));
    }

    /**
     * Tells whether or not the TAC debugging has been enabled for the specified instance and tech. If TAC debugging has been
     * enabled then detailed TAC info will be logged.
     * 
     * @param anInstanceId  the id of the instance where the TAC is running in
     * @param aTechId       the id of the tech for which TAC info will be retrieved.
     */
    public static boolean isTacDebugEnabled(int anInstanceId, String aTechId) {
        // The path is relative to the working directory, e.g. instance 3 and tech "T1" check
        // "products/insight/tacdebug/3_T1_tac_debug_on". The file is checked on each call, so
        // creating or deleting it changes the result without a restart.
        File tacDebugOnFlag = new File("products/insight/tacdebug/" + anInstanceId + "_" + aTechId + "_" + "tac_debug_on");

        return tacDebugOnFlag.exists();
    }
    
    public static String convertToBase64 (String aString) {
        // The string is hashed before encoding, so the result cannot be converted back to the
        // original text.
        return TacBase64.TACConvertToBase64(hash(aString));
    }
    
    public static String convertToBase64 (long aHashValue) {
        return TacBase64.TACConvertToBase64(aHashValue);
    }

    public static long convertToLong(String aBase64String) {
        return TacBase64.TACConvertFromBase64(aBase64String);
    }
    
    public static long hash(String aString) {
        return ConsistentHashValue.getHashValue(aString);
    }

	public static Integer getColorDepth(String aColor) {
		// Counts every '-' and then every '~', e.g. "S-1-2~3" gives 2 + 1 = 3. A color with no '-'
		// returns 0 at once, so "S~3" gives 0. A null color throws.
		int index = aColor.indexOf("-");
		if (index == -1) {
			return new Integer(0);
		}
		int count = 0;	
		while (index > -1) {
			count++;
			index++;
			index = aColor.indexOf("-", index);
		}	
		
		index = aColor.indexOf("~");
		if (index == -1) {
			return new Integer(count);
		}
					
		while (index > -1) {
			count++;
			index++;
			index = aColor.indexOf("~", index);
		}
		
		return new Integer(count);
	}
    
    /**
     * Writes the specified byte array to the specified write-channel in the specified chunk size.
     * 
     * @param aByteArray  byte array to be written in chunks.
     * @param aChannel    channel to be written.
     * @param aBuffer     buffer to be used by the channel.
     * @param aChunkSize  chunk size.
     * 
     * @throws IOException  when IOException occurs during transfer.
     */
    public static void writeInChunks(byte[] aByteArray, WritableByteChannel aChannel, ByteBuffer aBuffer, int aChunkSize) throws IOException {
        // Each pass sends at most aChunkSize bytes; for example 10 bytes with chunk 4 go out as 4,
        // 4 and 2. aBuffer needs a capacity of at least aChunkSize, and aChunkSize must be
        // positive or the loop never advances. A single write may send only part of the buffer,
        // so writing repeats until the buffer is drained before the next pass.
        for (int i = 0; i < aByteArray.length; i += aChunkSize) {
            // clear resets position and limit left by the previous flip, so put can fill up to
            // aChunkSize bytes again. An empty array skips the loop and writes nothing.
            aBuffer.clear();
            aBuffer.put(aByteArray, i, Math.min(aByteArray.length - i, aChunkSize)).flip();
            
            while (aBuffer.hasRemaining()) {
                aChannel.write(aBuffer);
            }
        }
    }
}
