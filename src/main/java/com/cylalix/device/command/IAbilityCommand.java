/*
 * Names the commands a device table can hold and declares the operations on such a table. Each
 * constant's value equals its own name and is the key for getCommand and putCommand.
 * AbilityCommandFactory decides which keys each model actually holds.
 */
package com.cylalix.device.command;

public interface IAbilityCommand {
    /**
     * SWIPE_CARD and INPUT_PIN, together with GETPIN_WITHPINBLOCK, CALCULATEMAC and
     * UPDATE_MAINKEY, must all be present for setCommandFormat to succeed.
     */
    String SWIPE_CARD = "SWIPE_CARD";
    String INPUT_PIN = "INPUT_PIN";
    String QUERY_POWER = "QUERY_POWER";

    String DISCONN_DEVICE = "DISCONN_DEVICE";
    String SET_DEVICENAME = "SET_DEVICENAME";
    String SET_DEVICEMAC = "SET_DEVICEMAC";

    String QUERY_BATCHNUM_FLOWNUM = "QUERY_BATCHNUM_FLOWNUM";
    String QUERY_WORKKEYS_UPDATED = "QUERY_WORKKEYS_UPDATED";
    String QUERY_MAINKEY_UPDATED = "QUERY_MAINKEY_UPDATED";
    String QUERY_DEVICESN = "QUERY_DEVICESN";
    String QUERY_DEVICECSN = "QUERY_DEVICECSN";
    String QUERY_DEVICESUBAPPPARAMS = "QUERY_DEVICESUBAPPPARAMS";
    String QUERY_MERNUM_TERNUM = "QUERY_MERNUM_TERNUM";
    String QUERY_USERDEFINEDINFO = "QUERY_USERDEFINEDINFO";

    String UPDATE_AID = "UPDATE_AID";
    String UPDATE_RID = "UPDATE_RID";
    String UPDATE_TERMERNUM = "UPDATE_TERMERNUM";
    String UPDATE_BATCHFLOWNUM = "UPDATE_BATCHFLOWNUM";
    String UPDATE_USERDEFINEDINFO = "UPDATE_USERDEFINEDINFO";
    String UPDATE_DEVICESUBAPPPARAMS = "UPDATE_DEVICESUBAPPPARAMS";
    String UPDATE_MAINKEY = "UPDATE_MAINKEY";
    String UPDATE_TRANSKEY = "UPDATE_TRANSKEY";
    String UPDATE_TDK = "UPDATE_TDK";
    String UPDATE_PIK = "UPDATE_PIK";
    String UPDATE_MAK = "UPDATE_MAK";

    /**
     * CALCULATEMAC and GETPIN_WITHPINBLOCK receive format bytes in setCommandFormat.
     * TRADE_RESPONSE, INPUT_AUDIOPIN and CONFIRM_TRANSACTION are never rewritten by it.
     */
    String CALCULATEMAC = "CALCULATEMAC";
    String TRADE_RESPONSE = "TRADE_RESPONSE";
    String GETPIN_WITHPINBLOCK = "GETPIN_WITHPINBLOCK";
    String INPUT_AUDIOPIN = "INPUT_AUDIOPIN";
    String CONFIRM_TRANSACTION = "CONFIRM_TRANSACTION";

    /**
     * 根据名称获得当前设备的指令，名称参见本接口中的常量，例如SWIPE_CARD、INPUT_PIN；指令不存在时返回null
     */
    String getCommand(String name);

    /**
     * 添加或更新某个指令
     */
    void putCommand(String name, String command);

    /**
     * 根据传入的指令格式来动态修改指令：格式的前4个字节依次替换SWIPE_CARD、INPUT_PIN与GETPIN_WITHPINBLOCK、
     * CALCULATEMAC、UPDATE_MAINKEY指令的第2个字节，其余字节作为设备通讯参数保存，指令的其他位置不变。
     *
     * @param format byte[] 或者String格式
     * @return 是否更新成功
     */
    boolean setCommandFormat(Object format);
}
