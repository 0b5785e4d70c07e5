/*
 * Holds the parameters for one audio channel: an audio-jack parameter set, which alone can be
 * loaded from and saved to a SettingStore, and a bluetooth CommParam. The typed constructor copies
 * whichever side ParamType selects, while the copy constructor shares the source's parameter
 * objects. copy() and clone() duplicate both sides, and load, save, copy and toString all lock the
 * instance.
 */
package com.landicorp.robert.comm.adapter;

import com.landicorp.bluetooth.comm.CommParam;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.SettingStore;

/**
 * 音频通道参数。
 */
public class AudioSetting implements Cloneable {
	public enum ParamType {
		TYPE_AUDIOJACK, TYPE_BLUETOOTH
	}

	private static final String SETTING_NAME = "audio";
	private AudioCommParam audioParam = new AudioCommParam();
	private CommParam bluetoothParam=new CommParam();
	/**
	 * Each instance creates its own store under the name "audio"; neither the copy constructor nor
	 * copy() replaces it with the source's.
	 */
	private SettingStore<AudioCommParam> setting = new SettingStore<AudioCommParam>(
			SETTING_NAME);
	private ParamType paramType;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public AudioSetting() {

	}

	/**
	 * References are copied, not values, so this instance and the source share the same parameter
	 * objects and a change to one shows in the other.
	 */
	public AudioSetting(AudioSetting setting) {
		this.audioParam = setting.audioParam;
		bluetoothParam=setting.bluetoothParam;
		paramType=setting.paramType;
	}


	/**
	 * Only the side selected by t is replaced with a copy of settings; the other keeps its new
	 * default. settings must match t's type, or the cast throws ClassCastException.
	 */
	public AudioSetting(Object settings,ParamType t){
		this.paramType=t;
		switch (this.paramType){
			case TYPE_AUDIOJACK:
				this.audioParam=((AudioCommParam) settings).clone();
				break;
			case TYPE_BLUETOOTH:
				this.bluetoothParam=((CommParam) settings).copy();
				break;
		}

	}

	public AudioCommParam getAudioParam() {
		return audioParam;
	}

	public CommParam getBluetoothParam() {
		return bluetoothParam;
	}
	public Object getParam(ParamType t){
		Object p=null;
		switch (t){
			case TYPE_AUDIOJACK:
				p=this.audioParam;
				break;
			case TYPE_BLUETOOTH:
				p=this.bluetoothParam;
				break;
		}
		return p;
	}

	@Override
	public synchronized String toString() {
		String s = "";
		if (audioParam != null) {
			s += audioParam.toString();
		}

		return s;
	}

	/**
	 * super.clone copies fields as references, so both parameter objects are then replaced by
	 * copies, and null stays null.
	 */
	public synchronized AudioSetting copy() {
		AudioSetting cpy = null;

		try {
			cpy = (AudioSetting) super.clone();
			if (audioParam != null) {
				cpy.audioParam = audioParam.clone();
			} else {
				cpy.audioParam = null;
			}

			if(bluetoothParam!=null){
				cpy.bluetoothParam=bluetoothParam.copy();
			}else{
				cpy.bluetoothParam=null;
			}

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return cpy;
	}

	/**
	 * Whatever the store returns replaces audioParam, so a failed load leaves no audio parameters
	 * and save then returns false.
	 */
	public synchronized boolean load(String type) {
		audioParam = setting.load(type);
		return (audioParam != null);
	}

	public synchronized boolean save(String type) {
		if (audioParam == null)
			return false;

		return setting.save(type, audioParam);
	}
}
