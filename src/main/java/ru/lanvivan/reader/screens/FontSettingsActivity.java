package ru.lanvivan.reader.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.lanvivan.reader.dialogs.SettingsDialog;

/**
 * The reader's font and background screen: it shows the settings sheet over the page and
 * closes with it. Each change goes to Settings at once, where the reader listens for it.
 */
public class FontSettingsActivity extends Activity {

    private SettingsDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new SettingsDialog(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
