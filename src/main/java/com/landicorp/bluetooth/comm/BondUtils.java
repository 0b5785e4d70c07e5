/*
 * Calls BluetoothDevice methods by name through reflection. call looks up a public method on the
 * given class with the exact parameter types and invokes it on the device, and each wrapper casts
 * the boxed result back. Failures surface as exceptions from the lookup or, when the called method
 * itself throws, as InvocationTargetException.
 */
package com.landicorp.bluetooth.comm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/**
 * Pairing and socket calls of BluetoothDevice that older Android versions keep hidden, made by
 * reflection on the device's class.
 */
public class BondUtils {
	private static Object call(Class<?> cls, BluetoothDevice device, String name, Class<?>[] types, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// getMethod matches parameter types exactly, so primitive parameters must be given as
		// int.class or boolean.class, not as their wrapper classes.
		return cls.getMethod(name, types).invoke(device, args);
	}

	public static boolean createBond(Class<?> cls, BluetoothDevice device) throws Exception {
		return (Boolean) call(cls, device, "createBond", new Class<?>[0]);
	}

	public static boolean removeBond(Class<?> cls, BluetoothDevice device) throws Exception {
		return (Boolean) call(cls, device, "removeBond", new Class<?>[0]);
	}

	public static boolean setPin(Class<?> cls, BluetoothDevice device, String pin) throws Exception {
		// The PIN's bytes come from getBytes with the platform's default charset.
		return (Boolean) call(cls, device, "setPin", new Class<?>[] {byte[].class}, (Object) pin.getBytes());
	}

	public static boolean setPasskey(Class<?> cls, BluetoothDevice device, String passkey) throws Exception {
		// The passkey must be decimal digits: "123456" becomes 123456, and anything else throws
		// NumberFormatException before any call is made.
		return (Boolean) call(cls, device, "setPasskey", new Class<?>[] {int.class}, Integer.parseInt(passkey));
	}

	public static boolean setPairingConfirmation(Class<?> cls, BluetoothDevice device, boolean confirm) throws Exception {
		return (Boolean) call(cls, device, "setPairingConfirmation", new Class<?>[] {boolean.class}, confirm);
	}

	/**
	 * Confirms out-of-band pairing; the hidden call takes no value, so the PIN is not used.
	 */
	public static boolean setRemoteOutOfBandData(Class<?> cls, BluetoothDevice device, String pin) throws Exception {
		return (Boolean) call(cls, device, "setRemoteOutOfBandData", new Class<?>[0]);
	}

	/** RFCOMM method 1: an insecure socket to the service with the given UUID. */
	public static BluetoothSocket createRfcommSocket(Class<?> cls, BluetoothDevice device, UUID uuid)
			throws java.io.IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (BluetoothSocket) call(cls, device, "createInsecureRfcommSocketToServiceRecord", new Class<?>[] {UUID.class}, uuid);
	}

	/** RFCOMM method 2: a socket straight to an RFCOMM channel. */
	public static BluetoothSocket createRfcommSocket(Class<?> cls, BluetoothDevice device, int channel)
			throws java.io.IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// No connect call is made here; the caller connects the returned socket.
		return (BluetoothSocket) call(cls, device, "createRfcommSocket", new Class<?>[] {int.class}, channel);
	}
}
