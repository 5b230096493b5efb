package com.sydalia.javaperf.util;

import com.sydalia.shared.util.streams.NullOutputStream;

/**
 * An output stream that discards everything written to it.
 */
public class NullStream extends NullOutputStream {
}
