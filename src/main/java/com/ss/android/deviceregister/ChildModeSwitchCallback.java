package com.ss.android.deviceregister;

/**
 * Handed along with a child mode switch.
 */
public interface ChildModeSwitchCallback {
}
