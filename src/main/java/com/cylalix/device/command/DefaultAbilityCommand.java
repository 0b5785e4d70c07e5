/*
 * Stores device commands in a per-instance map and rewrites them from an 11-byte communication
 * format. getCommand and putCommand read and replace map entries directly. setCommandFormat checks
 * the format and patches the second byte of five commands with format bytes 0 to 3. It then saves
 * bytes 4 to 10 through static DeviceSettings setters. It must run after the table is filled,
 * since it needs those five commands present.
 */
package com.cylalix.device.command;

import android.util.Log;

import com.cylalix.device.facade.DeviceSettings;
import com.cylalix.device.utils.GPMethods;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class DefaultAbilityCommand implements IAbilityCommand {
    private String tag = DefaultAbilityCommand.class.getSimpleName();
    /**
     * Keys are IAbilityCommand names and values are hex command strings. A missing key gives null,
     * and putting an existing key overwrites it.
     */
    protected final Map<String, String> commands = new HashMap<String, String>();

    @Override
    public String getCommand(String name) {
        return commands.get(name);
    }

    @Override
    public void putCommand(String name, String command) {
        commands.put(name, command);
    }

    @Override
    public boolean setCommandFormat(Object format) {
        try {
            if (format == null) {
                Log.e(tag, "设置失败：指令格式为空");
                return false;
            }
            String commandFormat = "";
            if (format instanceof String) {
                commandFormat = (String) format;
                // Twenty-two hex characters carry the 11 format bytes. Any other trimmed length
                // returns false before anything is changed.
                if (commandFormat.trim().length() != 22) {
                    Log.e(tag, "设置失败:传入的指令格式字符串长度不为22");
                    return false;
                }

            } else if (format instanceof byte[]) {
                // Arrays must hold exactly 11 bytes. They are converted to text so that both input
                // forms are sliced the same way below.
                if (((byte[]) format).length != 11) {
                    Log.e(tag, "设置失败:传入的指令格式字节数组长度不为11");
                    return false;
                }
                commandFormat = GPMethods.bytesToHexString((byte[]) format);
            } else {
                Log.e(tag, "设置失败：传入的指令格式不是String 或者byte[]类型");
                return false;
            }

            // Upper-casing keeps rewritten commands in the same case as the stored ones, so a
            // format starting "ab" is inserted as "AB".
            commandFormat = commandFormat.toUpperCase(Locale.getDefault());
            String command;
            // Each rewritten command is stored at once. A false return further down therefore
            // leaves the earlier commands already changed.
            command = getCommand(IAbilityCommand.SWIPE_CARD);
            if (command == null) {
                Log.d(tag, "刷卡指令不存在，无法设置指令格式");
                return false;
            }
            // At least ten characters are required so that keeping characters 0-1 and 4 onward
            // cannot run past the end.
            if (command.trim().length() < 10) {
                Log.d(tag, "当前刷卡指令不正确，无法设置指令格式");
                return false;
            }
            // Format byte 0 replaces characters 2-3. For example, "F0F000000E" with a format
            // starting "AB" becomes "F0AB00000E".
            putCommand(IAbilityCommand.SWIPE_CARD,
                    command.substring(0, 2) + commandFormat.substring(0, 2) + command.substring(4));

            command = getCommand(IAbilityCommand.INPUT_PIN);
            if (command == null) {
                Log.d(tag, "输密码指令不存在，无法设置指令格式");
                return false;
            }
            if (command.trim().length() < 10) {
                Log.d(tag, "当前输密码指令不正确，无法设置指令格式");
                return false;
            }
            // Format byte 1 patches both INPUT_PIN and GETPIN_WITHPINBLOCK, so they end up sharing
            // the same second byte.
            putCommand(IAbilityCommand.INPUT_PIN, command.substring(0, 2) + commandFormat.substring(2, 4) + command.substring(4));

            command = getCommand(IAbilityCommand.GETPIN_WITHPINBLOCK);
            if (command == null) {
                Log.d(tag, "输密码指令不存在，无法设置指令格式");
                return false;
            }
            if (command.trim().length() < 10) {
                Log.d(tag, "当前输密码指令不正确，无法设置指令格式");
                return false;
            }
            putCommand(IAbilityCommand.GETPIN_WITHPINBLOCK,
                    command.substring(0, 2) + commandFormat.substring(2, 4) + command.substring(4));

            command = getCommand(IAbilityCommand.CALCULATEMAC);
            if (command == null) {
                Log.d(tag, "计算mac指令不存在，无法设置指令格式");
                return false;
            }
            if (command.trim().length() < 10) {
                Log.d(tag, "当前计算mac指令不正确，无法设置指令格式");
                return false;
            }
            putCommand(IAbilityCommand.CALCULATEMAC,
                    command.substring(0, 2) + commandFormat.substring(4, 6) + command.substring(4));

            command = getCommand(IAbilityCommand.UPDATE_MAINKEY);
            if (command == null) {
                Log.d(tag, "更新主秘钥指令不存在，无法设置指令格式");
                return false;
            }
            if (command.trim().length() < 10) {
                Log.d(tag, "当前更新主秘钥指令不正确，无法设置指令格式");
                return false;
            }
            putCommand(IAbilityCommand.UPDATE_MAINKEY,
                    command.substring(0, 2) + commandFormat.substring(6, 8) + command.substring(4));


            // Bytes 4 to 10 are not put into any command. Each pair is parsed as hex and cast to a
            // byte, so "FF" gives 255, which becomes -1 as a byte.
            byte P2 = (byte) (Integer.valueOf(commandFormat.substring(8, 10), 16) & 0xff);
            DeviceSettings.setSwipeCardP2(P2);

            Log.d(tag, "swipeCard P2:" + GPMethods.bytesToHexString(new byte[]{P2}));

            byte randLen = (byte) (Integer.valueOf(commandFormat.substring(10, 12), 16) & 0xff);
            DeviceSettings.setRandomLength(randLen);
            Log.d(tag, "swipeCard Random Len:" + GPMethods.bytesToHexString(new byte[]{randLen}));

            DeviceSettings.setFormatByte6((byte) (Integer.valueOf(commandFormat.substring(12, 14), 16) & 0xff));
            DeviceSettings.setFormatByte7((byte) (Integer.valueOf(commandFormat.substring(14, 16), 16) & 0xff));
            DeviceSettings.setFormatByte8((byte) (Integer.valueOf(commandFormat.substring(16, 18), 16) & 0xff));
            DeviceSettings.setFormatByte9((byte) (Integer.valueOf(commandFormat.substring(18, 20), 16) & 0xff));
            DeviceSettings.setFormatByte10((byte) (Integer.valueOf(commandFormat.substring(20, 22), 16) & 0xff));

            return true;
        } catch (Exception exp) {
            // Any exception, such as a non-hex pair, ends in a false return. Commands and settings
            // written before it stay written.
            exp.printStackTrace();
        }
        return false;

    }
}
