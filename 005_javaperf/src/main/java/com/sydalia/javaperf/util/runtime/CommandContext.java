package com.sydalia.javaperf.util.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streams that a started {@link Command} reads its input from and writes its output to.
 */
public interface CommandContext {
    /**
     * In, out and err of the started command; any getter may throw IOException.
     */
    InputStream getIn() throws IOException;

    OutputStream getOut() throws IOException;

    OutputStream getErr() throws IOException;
}
