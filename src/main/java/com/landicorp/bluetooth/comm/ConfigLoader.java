/*
 * Looks up this phone's entry in a class-path table; a missing resource, or a read failure (which
 * is only logged), leaves the table empty.
 */
package com.landicorp.bluetooth.comm;

import android.os.Build;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the table of connection parameters per phone model from an XML properties resource:
 * "<name>.<model>" or else "<name>.default" = "rfCommMethod,sleepTime,needPair".
 */
public class ConfigLoader<T> {
	private final String name;

	public ConfigLoader(String name) {
		this.name = name;
	}

	/** Returns this phone's parameters; without a table or an entry, the built-in defaults. */
	@SuppressWarnings("unchecked")
	public T load(String classpathXml) {
		Properties table = new Properties();
		try (InputStream in = ConfigLoader.class.getClassLoader().getResourceAsStream(classpathXml)) {
			if (in != null) {
				table.loadFromXML(in);
			}
		} catch (IOException e) {
			BluetoothLog.logException("ConfigLoader", "cannot read " + classpathXml, e);
		}
		// The model's own entry wins, e.g. "2, 1000, 0" becomes set 11. T must accept a CommParam,
		// or the caller's assignment throws.
		String entry = table.getProperty(name + "." + Build.MODEL, table.getProperty(name + ".default"));
		if (entry == null) {
			return (T) new CommParam();
		}
		String[] v = entry.split(",");
		// A malformed entry is not caught: fewer than three fields or a non-number throws out of
		// load.
		return (T) new CommParam(Short.parseShort(v[0].trim()), Short.parseShort(v[1].trim()), Short.parseShort(v[2].trim()));
	}
}
