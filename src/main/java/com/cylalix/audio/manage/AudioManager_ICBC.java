package com.cylalix.audio.manage;

import android.content.Context;

/**
 * 工行（ICBC_DRIVER）专用驱动方式的音频接口：与AudioManager同一VI驱动
 */
public class AudioManager_ICBC extends AudioManager<Boolean, Context, Object> {
}
