// Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, which only Nokia phones
// provide: there is no vibrator here, so the last request is only recorded.
package com.nokia.mid.ui;

public class DeviceControl {

    /** Frequency and duration in milliseconds of the last startVibra call (0 before any). */
    public static int lastFrequency;
    public static long lastDuration;

    /**
     * Would run the phone's vibrator at freq for duration milliseconds; records the request.
     */
    public static void startVibra(int freq, long duration) {
        // Only records the request, while Nokia's class runs the phone's vibrator.
        lastFrequency = freq;
        lastDuration = duration;
    }
}
