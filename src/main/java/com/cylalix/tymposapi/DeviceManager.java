/*
 * A single shared facade over DeviceTotalAbility, bound to the TY_71142 command table. It adds
 * setting of the command format and maps a single work key, chosen by slot, onto the parent's
 * update of three keys.
 */
package com.cylalix.tymposapi;

import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.facade.DeviceTotalAbility;

/**
 * DeviceApi使用的单例设备管理类：TY_71142指令集上的全部设备能力
 */
public class DeviceManager extends DeviceTotalAbility {

	private static DeviceManager instance = null;

	private final Context application;

	private DeviceManager(Context application) {
		super(AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142), application);
		this.application = application;
	}

	/**
	 * 每个应用一个实例
	 */
	public static synchronized DeviceManager getInstance(Context context) {
		// The instance is rebuilt when called with a context from a different application object,
		// so it doesn't keep an old context.
		if (instance == null || instance.application != context.getApplicationContext()) {
			instance = new DeviceManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 按设备子应用参数设置指令格式（22位16进制）
	 */
	public void setSubApplicationInfo(String commandFormat) {
		// cmdProvider comes from the parent class, and the format applies to the commands that
		// follow.
		cmdProvider.setCommandFormat(commandFormat);
	}

	/**
	 * 下载一个工作密钥：index为密钥槽，与设备指令P1一致（02磁道密钥，03 PIN密钥，04 MAC密钥），
	 * 密钥与校验值拼接后下发；结果依次为磁道、PIN、MAC密钥
	 */
	@Override
	public boolean[] updateWorkKeys(String index, String key, String kcv) {
		String[] keys = new String[3];
		// For example, index "03" puts key+kcv in keys[1] and sends null for the track and MAC
		// keys. An unknown index, or a null key or kcv, sends three nulls.
		int slot = "02".equals(index) ? 0 : "03".equals(index) ? 1 : "04".equals(index) ? 2 : -1;
		if (slot >= 0 && key != null && kcv != null) {
			keys[slot] = key + kcv;
		}
		return super.updateWorkKeys(keys[0], keys[1], keys[2]);
	}
}
