/*
 * Wraps extra data that comes with a list response, and it currently parses only a "user" object,
 * handing it to User.readFrom. Other keys are logged and their values skipped.
 */
package ru.lanvivan.reader.data;

import android.util.Log;

import java.io.IOException;

import ru.lanvivan.lib.json.BMJsonReader;

public class ListExtension {
    public User user;

    /**
     * Returns null unless the reader is at an object start; user stays null when the "user" key is
     * absent.
     */
    public static ListExtension readFrom(BMJsonReader reader) throws IOException {
        ListExtension result = null;
        if (reader.onObjectStart()) {
            result = new ListExtension();
            while (!reader.nextOnObjectEnd()) {
                String name = reader.getCurrentName();
                reader.nextToken();
                if ("user".equals(name)) {
                    result.user = User.readFrom(reader);
                } else {
                    Log.d("ListExtension", "readFromJson(): Unknown tag: " + name);
                    reader.skipChildren();
                }
            }
        }

        return result;
    }
}
