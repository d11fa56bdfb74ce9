package com.ss.android.deviceregister;

/**
 * Supplies device parameters to device register.
 */
public interface DeviceParamsProvider {
}
