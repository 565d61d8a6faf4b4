package ru.lanvivan.reader.general.settings;

import android.content.SharedPreferences;

/**
 * Writes a prepared preference edit to storage.
 */
public interface SharedPreferenceSaver {

    void savePreferences(SharedPreferences.Editor editor);
}
