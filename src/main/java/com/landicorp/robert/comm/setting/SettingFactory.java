/*
 * Gives each AudioSetting its own copy of the parameters, or fresh defaults when none are given.
 */
package com.landicorp.robert.comm.setting;

public class SettingFactory {
	/** @param param the parameters, or null for the defaults. */
	public static AudioSetting create(AudioCommParam param) {
		return new AudioSetting((param != null) ? param.clone() : new AudioCommParam());
	}
}
