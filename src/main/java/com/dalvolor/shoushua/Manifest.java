/*
 * Declares the custom push-message permission name as a string constant.
 */
package com.dalvolor.shoushua;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.kaxiaozhu.four.permission.JPUSH_MESSAGE";
    }
}
