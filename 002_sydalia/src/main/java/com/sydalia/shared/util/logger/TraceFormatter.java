package com.sydalia.shared.util.logger;

/**
 * The default layout of the product's trace files: the full record block of PssFormatter.
 */
public class TraceFormatter extends PssFormatter {
}
