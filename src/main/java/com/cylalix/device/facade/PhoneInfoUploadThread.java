/*
 * Background thread that reports, through ADIPlugin, a phone whose audio connection failed to a
 * fixed server endpoint, then logs the reply under the ability's tag.
 */
package com.cylalix.device.facade;

import android.util.Log;

import com.cylalix.adiplugins.ADIPlugin;

class PhoneInfoUploadThread extends Thread{
		final AbsDeviceTotalAbility ability;
		PhoneInfoUploadThread(AbsDeviceTotalAbility ability){
			this.ability = ability;
		}
		@Override
		public void run() {
			String unsupportPhone = ADIPlugin.uploadUnsupportPhone("1", "D20063240", "http://203.0.113.10:5001/DeviceConfigsServer/uploadUnsupportPhone");
			Log.d(ability.tag, "上传音频连接失败的手机信息到服务器："+unsupportPhone);
			
		}

}
