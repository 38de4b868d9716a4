package com.nortarel.app.Interface;

/**
 * Implemented by SettingsActivity. DeviceAdapter calls it with the tagged device's id when its
 * remove button is tapped.
 */
public interface DeviceInterface {
    void removeDevice(String id);
}
