// Stand-in for the YotaPhone SDK's BSMotionEvent (no registry serves that SDK).
// A plain value holding one back-screen gesture; a test (standing for the device) makes one and
// hands it to BSActivity.deliverBSTouchEvent.
package com.yotadevices.sdk;

public class BSMotionEvent {
    private final Constants.Gestures action;

    public BSMotionEvent(Constants.Gestures action) {
        this.action = action;
    }

    public Constants.Gestures getBSAction() {
        return action;
    }
}
