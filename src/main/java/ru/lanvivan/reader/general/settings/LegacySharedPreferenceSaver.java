/*
 * Saves an edit with a synchronous commit, which returns only after the write finishes; the
 * Context argument is not kept.
 */
package ru.lanvivan.reader.general.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Before API 9: the edit is committed synchronously.
 */
public class LegacySharedPreferenceSaver implements SharedPreferenceSaver {

    public LegacySharedPreferenceSaver(Context context) {
    }

    @Override
    public void savePreferences(SharedPreferences.Editor editor) {
        editor.commit();
    }
}
