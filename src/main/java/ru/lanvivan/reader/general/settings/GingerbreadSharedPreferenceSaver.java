package ru.lanvivan.reader.general.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * API 9 and above: the edit is applied in memory at once and written in the background.
 */
public class GingerbreadSharedPreferenceSaver implements SharedPreferenceSaver {

    public GingerbreadSharedPreferenceSaver(Context context) {
    }

    @Override
    public void savePreferences(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
