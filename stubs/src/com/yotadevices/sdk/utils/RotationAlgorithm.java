// Stand-in for the YotaPhone SDK's RotationAlgorithm (no registry serves that SDK).
// What it really does here: nothing but log. There is no second screen to switch off and no
// toast or vibration is issued, so it is harmless on any device.
package com.yotadevices.sdk.utils;

import android.content.Context;
import android.util.Log;

public class RotationAlgorithm {
    private static final String TAG = "RotationAlgorithm";
    private static final RotationAlgorithm INSTANCE = new RotationAlgorithm();

    private RotationAlgorithm() {
    }

    public static RotationAlgorithm getInstance(Context context) {
        return INSTANCE;
    }

    public void turnScreenOffIfRotated() {
        Log.d(TAG, "turnScreenOffIfRotated");
    }

    public void turnScreenOffIfRotated(int flags) {
        Log.d(TAG, "turnScreenOffIfRotated " + flags);
    }

    public void issueStandardToastAndVibration() {
        Log.d(TAG, "issueStandardToastAndVibration");
    }
}
