// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The back light and the
// vibrator are a device: these calls have no effect.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void stopVibra() {
    }
}
