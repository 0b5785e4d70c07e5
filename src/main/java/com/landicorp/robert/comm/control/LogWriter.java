/*
 * Lets debug output be routed by file name to any writer.
 */
package com.landicorp.robert.comm.control;

/** Writes debug lines into named log files. */
public interface LogWriter {
	void log(String file, String msg);

	void write(String file, String msg);
}
