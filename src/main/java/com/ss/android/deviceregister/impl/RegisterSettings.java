package com.ss.android.deviceregister.impl;

/**
 * Device register settings from the config: with throttle set, a device that has its ids is not
 * registered again on a refresh or a device info update.
 */
public class RegisterSettings {
    public static volatile boolean throttle;
}
