/*
 * Saves the three values of a CommParam as XML properties and loads them back through the matching
 * constructor, so the number is recovered from the values. save needs a param, and the no-argument
 * constructor leaves it null.
 */
package com.landicorp.bluetooth.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The connection parameters that last worked, kept in an XML properties file.
 */
public class CommParamFile {
	private CommParam param;

	public CommParamFile() {
	}

	public CommParamFile(CommParam param) {
		this.param = param;
	}

	public CommParam getParam() {
		return param;
	}

	public boolean load(String path) {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			props.loadFromXML(in);
			// A missing key hands null to parseShort, which throws; that and any read error return
			// false and leave param as it was.
			param = new CommParam(Short.parseShort(props.getProperty("rfCommMethod")),
					Short.parseShort(props.getProperty("sleepTime")), Short.parseShort(props.getProperty("needPair")));
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	public boolean save(String path) {
		Properties props = new Properties();
		props.setProperty("rfCommMethod", String.valueOf(param.getRfCommMethod()));
		props.setProperty("sleepTime", String.valueOf(param.getSleepTime()));
		props.setProperty("needPair", String.valueOf(param.getNeedPair()));
		try (OutputStream out = new FileOutputStream(path)) {
			props.storeToXML(out, "Bluetooth connection parameters");
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
