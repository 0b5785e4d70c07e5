/*
 * Reads and writes objects with Java serialization, mapping each type to a file through file. load
 * and save catch every exception, so a missing, unreadable or corrupt file reads as null and a
 * failed write returns false.
 */
package com.landicorp.robert.comm.setting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one setting object per type in a file: the type is the file's path, relative paths lie in
 * the store's folder (named after the store) under the temporary directory.
 */
public class SettingStore<T extends Serializable> {
	private final String name;

	public SettingStore(String name) {
		this.name = name;
	}

	private File file(String type) {
		File f = new File(type);
		return f.isAbsolute() ? f : new File(new File(System.getProperty("java.io.tmpdir"), name), type);
	}

	@SuppressWarnings("unchecked")
	public T load(String type) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(type)))) {
			// The cast is unchecked, so an object of another class is returned as it is and fails
			// only where the caller uses it as T.
			return (T) in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	public boolean save(String type, T value) {
		try {
			File f = file(type);
			// Creates the store folder on first save; if it cannot be made, opening the file fails
			// and save returns false.
			f.getAbsoluteFile().getParentFile().mkdirs();
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
				out.writeObject(value);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
