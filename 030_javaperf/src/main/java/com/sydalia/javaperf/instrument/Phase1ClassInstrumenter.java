package com.sydalia.javaperf.instrument;

/** Marker for instrumenters that belong to phase 1. */
public interface Phase1ClassInstrumenter extends ClassInstrumenter {
}
