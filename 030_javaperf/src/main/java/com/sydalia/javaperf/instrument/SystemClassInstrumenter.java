/*
 * Marker type: adds no methods to ClassInstrumenter.
 */
package com.sydalia.javaperf.instrument;

public interface SystemClassInstrumenter extends ClassInstrumenter {
}
