// Stand-in for the YotaPhone SDK's Constants (no registry serves that SDK).
// Only the gesture and volume-button values the app handles; BSActivity hands them to the app.
package com.yotadevices.sdk;

public class Constants {

    /** Back-screen swipes: left-right, right-left, and the two there-and-back swipes. */
    public enum Gestures {
        GESTURES_BS_LR,
        GESTURES_BS_RL,
        GESTURES_BS_LRL,
        GESTURES_BS_RLR
    }

    /** Volume key releases. */
    public enum VolumeButtonsEvent {
        VOLUME_PLUS_UP,
        VOLUME_MINUS_UP
    }
}
