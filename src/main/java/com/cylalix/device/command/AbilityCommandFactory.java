/*
 * Builds the command table for a device model. Each call creates a new DefaultAbilityCommand and
 * fills it with hex command strings, keyed by IAbilityCommand names. Because every call returns
 * its own table, later putCommand or setCommandFormat changes stay with that table. TY_71142 gets
 * the full set, TY_71143 gets three commands, and Empty gets none.
 */
package com.cylalix.device.command;

public class AbilityCommandFactory {
    /**
     * The enum is compared by identity. A null type, or one no branch matches, leaves instance
     * null, so callers must check the result before use.
     */
    public static IAbilityCommand getAbilityInstance(DeviceType deviceType) {
        IAbilityCommand instance = null;
        
        // With no commands stored, every getCommand returns null, and setCommandFormat fails at
        // its first lookup.
        if (deviceType == DeviceType.Empty) {
            instance = new DefaultAbilityCommand();
        } else if (deviceType == DeviceType.TY_71142) {
            // setCommandFormat later replaces characters 2-3 of SWIPE_CARD, INPUT_PIN,
            // GETPIN_WITHPINBLOCK, CALCULATEMAC and UPDATE_MAINKEY, so those values must stay at
            // least ten characters long.
            instance = new DefaultAbilityCommand();
            instance.putCommand(IAbilityCommand.DISCONN_DEVICE, "F0CD000000");
            instance.putCommand(IAbilityCommand.SET_DEVICENAME, "F0CE000000");
            instance.putCommand(IAbilityCommand.SET_DEVICEMAC, "F0CE010006");

            instance.putCommand(IAbilityCommand.QUERY_BATCHNUM_FLOWNUM, "F0A400FF00");
            instance.putCommand(IAbilityCommand.QUERY_WORKKEYS_UPDATED, "F0FF000000");
            instance.putCommand(IAbilityCommand.QUERY_MAINKEY_UPDATED, "F0FF000100");
            instance.putCommand(IAbilityCommand.QUERY_DEVICESN, "FE01010600");
            instance.putCommand(IAbilityCommand.QUERY_DEVICECSN, "F0B0000000");
            instance.putCommand(IAbilityCommand.QUERY_DEVICESUBAPPPARAMS, "F08A010000");
            instance.putCommand(IAbilityCommand.QUERY_MERNUM_TERNUM, "F0B0010000");
            instance.putCommand(IAbilityCommand.QUERY_USERDEFINEDINFO, "F0EC000000");

            instance.putCommand(IAbilityCommand.UPDATE_AID, "F0A3000000");
            instance.putCommand(IAbilityCommand.UPDATE_RID, "F0A3010000");
            instance.putCommand(IAbilityCommand.UPDATE_TERMERNUM, "F0F8000017");
            instance.putCommand(IAbilityCommand.UPDATE_BATCHFLOWNUM, "F0A401FF06");
            instance.putCommand(IAbilityCommand.UPDATE_USERDEFINEDINFO, "F0EC000100");
            instance.putCommand(IAbilityCommand.UPDATE_DEVICESUBAPPPARAMS, "F08A000097");
            instance.putCommand(IAbilityCommand.UPDATE_MAINKEY, "F0EB000014");
            instance.putCommand(IAbilityCommand.UPDATE_TRANSKEY, "F0ED000010");
            instance.putCommand(IAbilityCommand.UPDATE_TDK, "F0A5020014");
            instance.putCommand(IAbilityCommand.UPDATE_PIK, "F0A5030014");
            instance.putCommand(IAbilityCommand.UPDATE_MAK, "F0A5040014");

            instance.putCommand(IAbilityCommand.CALCULATEMAC, "F0A6000000");

            instance.putCommand(IAbilityCommand.TRADE_RESPONSE, "F0D300000E");
            instance.putCommand(IAbilityCommand.SWIPE_CARD, "F0F000000E");
            instance.putCommand(IAbilityCommand.QUERY_POWER, "F0A0000000");

            instance.putCommand(IAbilityCommand.INPUT_PIN, "F0F1000000");
            instance.putCommand(IAbilityCommand.GETPIN_WITHPINBLOCK, "F0F100FF00");
            instance.putCommand(IAbilityCommand.INPUT_AUDIOPIN, "F0F5000108");
            instance.putCommand(IAbilityCommand.CONFIRM_TRANSACTION, "F0D4000000");

        } else if (deviceType == DeviceType.TY_71143) {
            // With only these three commands, setCommandFormat rewrites SWIPE_CARD and INPUT_PIN,
            // then returns false because GETPIN_WITHPINBLOCK is absent.
            instance = new DefaultAbilityCommand();
            instance.putCommand(IAbilityCommand.SWIPE_CARD, "F0E1000000");
            instance.putCommand(IAbilityCommand.QUERY_POWER, "F0E2000000");
            instance.putCommand(IAbilityCommand.INPUT_PIN, "F0E3000000");
        }

        return instance;
    }
}
