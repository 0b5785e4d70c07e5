/*
 * Stores the configuration list as XML in the app's private files folder. getConfigFile builds the
 * path, isCheckedDir makes the folder, and cacheConfig writes the file that XmlUtil reads back.
 * Call isCheckedDir before cacheConfig, because opening the output stream fails when the folder is
 * missing.
 */
package com.cylalix.bluetooth.util;

import android.content.Context;
import android.util.Xml;

import com.cylalix.bluetooth.manage.util.BtConfigBean;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 蓝牙配置的本地缓存：应用files目录下BT_SDK_CONFIGS/名称.xml
 */
public class ConfigUtils {

	public static final String CONFIG_DIR = "BT_SDK_CONFIGS";

	/**
	 * Only builds the path and creates nothing; for example, name "mobileConfigs" gives
	 * BT_SDK_CONFIGS/mobileConfigs.xml under the files folder.
	 */
	public static File getConfigFile(Context context, String name) {
		return new File(new File(context.getFilesDir(), CONFIG_DIR), name + ".xml");
	}

	/**
	 * 确认缓存目录存在，不存在则创建
	 */
	public static boolean isCheckedDir(Context context) {
		File dir = new File(context.getFilesDir(), CONFIG_DIR);
		// Returns true if the folder already exists or was just created, and false when mkdirs
		// fails.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * 把配置列表写成 &lt;allConfigs&gt;&lt;mobile model=".."&gt;..&lt;/mobile&gt;&lt;/allConfigs&gt;
	 */
	public static void cacheConfig(Context context, List<BtConfigBean> configs, String name)
			throws IOException {
		// Replaces any earlier file of the same name.
		FileOutputStream out = new FileOutputStream(getConfigFile(context, name));
		try {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "allConfigs");
			for (BtConfigBean config : configs) {
				xml.startTag(null, "mobile");
				// Null fields are left out, so on reading back they stay unset rather than
				// becoming the text "null".
				if (config.getModel() != null) {
					xml.attribute(null, "model", config.getModel());
				}
				writeText(xml, "deviceType", config.getDeviceType());
				writeText(xml, "factory", config.getFactory());
				writeText(xml, "connType", config.getConnType());
				xml.endTag(null, "mobile");
			}
			xml.endTag(null, "allConfigs");
			xml.endDocument();
		} finally {
			// The stream is closed even when serializing throws, which can leave a partial file.
			out.close();
		}
	}

	private static void writeText(XmlSerializer xml, String tag, String value) throws IOException {
		if (value != null) {
			xml.startTag(null, tag).text(value).endTag(null, tag);
		}
	}
}
