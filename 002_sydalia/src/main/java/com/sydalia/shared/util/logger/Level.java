package com.sydalia.shared.util.logger;

/**
 * The product's log levels: the javelin levels, typed for the product's loggers.
 */
public class Level extends com.javelin.util.logging.Level {

	/**
	 * Each constant copies the name and value of the javelin level.
	 */
	public static final Level OFF = new Level(com.javelin.util.logging.Level.OFF);
	public static final Level SEVERE = new Level(com.javelin.util.logging.Level.SEVERE);
	public static final Level WARNING = new Level(com.javelin.util.logging.Level.WARNING);
	public static final Level INFO = new Level(com.javelin.util.logging.Level.INFO);
	public static final Level CONFIG = new Level(com.javelin.util.logging.Level.CONFIG);
	public static final Level FINE = new Level(com.javelin.util.logging.Level.FINE);
	public static final Level FINER = new Level(com.javelin.util.logging.Level.FINER);
	public static final Level FINEST = new Level(com.javelin.util.logging.Level.FINEST);
	public static final Level ALL = new Level(com.javelin.util.logging.Level.ALL);

	private static final Level[] LEVELS = {OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL};

	/**
	 * The same name and value as the given level.
	 */
	public Level(com.javelin.util.logging.Level level) {
		super(level.getName(), level.intValue());
	}

	/**
	 * A level name or number, as the javelin level reads it.
	 * @throws IllegalArgumentException for any other text
	 */
	public static Level parse(String name) {
		com.javelin.util.logging.Level parsed = com.javelin.util.logging.Level.parse(name);
		for (int i = 0; i < LEVELS.length; i++) {
			// Matching by value returns the shared constant, so a parsed level can be compared
			// with == against these constants.
			if (LEVELS[i].intValue() == parsed.intValue()) {
				return LEVELS[i];
			}
		}
		// A value that matches no constant gets a new Level with the parsed name and value.
		return new Level(parsed);
	}
}
