package com.zaldalia.p27.lib.bluetooth3;

/**
 * What a BlueCom link tells its owner from its reading thread.
 */
public interface posReceived {

	/** The link went down without closeConn: the reader closed it or went out of reach. */
	void onDisconnected();
}
