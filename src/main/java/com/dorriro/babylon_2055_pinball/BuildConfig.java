package com.dorriro.babylon_2055_pinball;

/** Automatic generated configuration flag.
 *  Containing configuration flags for compilation.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
