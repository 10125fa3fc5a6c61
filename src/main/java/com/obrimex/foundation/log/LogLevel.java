package com.obrimex.foundation.log;

/**
 * log's level
 */
public enum LogLevel {
	/**
	 * Levels in rising order; the logger methods shown do not read them.
	 */
	V, D, I, E, F, S
}
