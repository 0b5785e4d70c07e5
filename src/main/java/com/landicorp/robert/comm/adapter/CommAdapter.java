/*
 * Subclasses supply start and stop for the search and setListener for where its results go; start
 * and setListener return their own success flags.
 */
package com.landicorp.robert.comm.adapter;

import com.landicorp.robert.comm.adapter.listener.SettingListener;

/**
 * A search for working channel parameters of type T, reported to a SettingListener.
 */
public abstract class CommAdapter<T> {
	public abstract boolean setListener(SettingListener<T> listener);

	public abstract boolean start();

	public abstract void stop();
}
