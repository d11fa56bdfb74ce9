package com.ss.android.deviceregister.core;

/**
 * Base of the callbacks the device register flow hands on.
 */
public interface RegisterCallback {
}
