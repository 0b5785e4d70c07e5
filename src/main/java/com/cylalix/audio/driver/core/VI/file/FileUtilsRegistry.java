/*
 * Holds one class reference process-wide, and each register call replaces the previous one.
 */
package com.cylalix.audio.driver.core.VI.file;

/**
 * Holds the file utility class a caller registers through DovilaApi.registerFileUtils.
 */
public class FileUtilsRegistry {
	private static Class<?> fileUtils;

	public static void register(Class<?> clazz) {
		fileUtils = clazz;
	}
}
