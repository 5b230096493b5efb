package com.sydalia.javaperf.lib.io;

/**
 * The lib.io name of com.sydalia.javaperf.util.io.OutputStreamUtilities.
 */
public abstract class OutputStreamUtilities extends com.sydalia.javaperf.util.io.OutputStreamUtilities
{
}
