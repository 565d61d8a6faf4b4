/*
 * Parses a user's avatar URL, name and login from one JSON object, logging and skipping any other
 * field.
 */
package ru.lanvivan.reader.data;

import android.util.Log;

import java.io.IOException;

import ru.lanvivan.lib.json.BMJsonReader;

public class User {
    private final static String TAG = User.class.getSimpleName();

    public String avatar_url;
    public String name;
    public String login;

    /**
     * Returns null unless the reader is at an object start; fields missing from the JSON stay
     * null.
     */
    public static User readFrom(BMJsonReader reader) throws IOException {
        if (!reader.onObjectStart()) return null;
        User user = new User();
        while (!reader.nextOnObjectEnd()) {
            String elName = reader.getCurrentName();
            reader.nextToken();
            if ("avatar_url".equals(elName)) {
                user.avatar_url = reader.getText();
            } else if ("name".equals(elName)) {
                user.name = reader.getText();
            } else if ("login".equals(elName)) {
                user.login = reader.getText();
            } else {
                Log.d(TAG, "readFromJson(): Unknown tag: " + elName);
                reader.skipChildren();
            }
        }
        return user;
    }
}
