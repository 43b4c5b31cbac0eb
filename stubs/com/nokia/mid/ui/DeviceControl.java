package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control (the device's backlight). The emulator has no
 * lights, so there is nothing to do.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
