package com.sydalia.javaperf.instrument.file;

/**
 * A class for FileInstrumenterTest to instrument; no string concatenation, so that its bytes stay
 * valid when the test marks them as an older class file version.
 */
public class Greeter {
	public int add(int a, int b) {
		return a + b;
	}

	/**
	 * Calls add so the calls-to planner has a call site to wrap; greet("hi") gives "hi 3".
	 */
	public String greet(String name) {
		return name.concat(" ").concat(String.valueOf(add(1, 2)));
	}
}
