/*
 * Stand-in for the Pgyer SDK's PgyUpdateManager (not served by any registry). Nothing registers for
 * Pgyer's own update checks here, so there is nothing to unregister.
 */
package com.pgyersdk.update;

public class PgyUpdateManager {

    public static void unregister() {
    }
}
