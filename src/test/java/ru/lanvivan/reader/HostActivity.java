package ru.lanvivan.reader;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the device's Activity where Robolectric's own falls short: removeDialog dismisses the
 * dialog before forgetting it, as the platform does.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
