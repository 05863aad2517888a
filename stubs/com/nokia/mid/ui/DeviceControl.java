// Stand-in for the phone's device control (com.nokia.mid.ui), which no registry serves. The
// vibrator and the backlight are hardware the emulator does not have: the calls only record
// what was asked last, so that a run can see it.
package com.nokia.mid.ui;

/**
 * Ignores the light number and vibration frequency, keeping only level and duration.
 */
public class DeviceControl {

    public static int lightsLevel = -1;
    public static int vibraDuration;

    public static void setLights(int num, int level) {
        lightsLevel = level;
    }

    public static void startVibra(int freq, long duration) {
        vibraDuration = (int) duration;
    }

    public static void stopVibra() {
        vibraDuration = 0;
    }
}
