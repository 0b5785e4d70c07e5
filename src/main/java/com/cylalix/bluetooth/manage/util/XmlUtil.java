/*
 * Reads the cached configuration file found through ConfigUtils.getConfigFile and keeps only the
 * entries whose model attribute equals this phone's Build.MODEL. The tag layout it expects is the
 * one ConfigUtils.cacheConfig writes.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import com.cylalix.bluetooth.util.ConfigUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取本地缓存的蓝牙配置
 */
public class XmlUtil {

	/**
	 * 缓存中属于本机机型的配置；无缓存或解析失败时为null
	 */
	public static List<BtConfigBean> getCurrentModelList(Context context) {
		File file = ConfigUtils.getConfigFile(context, "mobileConfigs");
		if (!file.exists()) {
			return null;
		}
		// When the file exists but has no entry for this model, the result is an empty list, not
		// null.
		List<BtConfigBean> result = new ArrayList<BtConfigBean>();
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				BtConfigBean config = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
						.next()) {
					if (event != XmlPullParser.START_TAG) {
						continue;
					}
					String name = parser.getName();
					// Each mobile tag starts a new bean, and the child tags after it fill
					// whichever bean is current. Entries for other models are still parsed but
					// never kept.
					if ("mobile".equals(name)) {
						config = new BtConfigBean();
						config.setModel(parser.getAttributeValue(null, "model"));
						// The bean is added before its child tags are read and is filled in place
						// afterwards.
						if (Build.MODEL.equals(config.getModel())) {
							result.add(config);
						}
					} else if ("deviceType".equals(name)) {
						// nextText reads the tag's text and moves the parser to its end tag.
						config.setDeviceType(parser.nextText());
					} else if ("factory".equals(name)) {
						config.setFactory(parser.nextText());
					} else if ("connType".equals(name)) {
						config.setConnType(parser.nextText());
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any read or parse failure, a malformed file included, returns null, the same as
			// having no cache.
			e.printStackTrace();
			return null;
		}
		return result;
	}
}
