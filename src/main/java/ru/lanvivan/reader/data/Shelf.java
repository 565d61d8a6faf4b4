/*
 * Parses a shelf's uuid, parent uuid, kind and name from one JSON object into a serializable
 * record. shelfType holds one of the CATEGORY_ codes, and readFrom always sets it to
 * CATEGORY_ONLINE before reading fields. The protected constructor limits creation to readFrom,
 * this package and subclasses.
 */
package ru.lanvivan.reader.data;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;

import ru.lanvivan.lib.json.BMJsonReader;

public class Shelf implements Serializable {
    private static final long serialVersionUID = 6523071477134914484L;

    private static final String TAG = Shelf.class.getSimpleName();

    /**
     * String constants for shelf kinds; readFrom copies kind verbatim and does not compare it
     * against these.
     */
    public static final String FRIENDS_READING = "friend";
    public static final String POPULAR = "popular";

    /**
     * Integer codes stored in shelfType; JSON never sets them, only code does.
     */
    public static final int CATEGORY_LIBRARY = 0;
    public static final int CATEGORY_ALL = 1;
    public static final int CATEGORY_READING = 2;
    public static final int CATEGORY_NOT_FINISHED = 3;
    public static final int CATEGORY_LOADED = 4;
    public static final int CATEGORY_ONLINE = 5;

    public String uuid;
    public String parentUuid;
    public String kind;
    public String name;
    public int shelfType;

    protected Shelf() {
    }

    public static Shelf readFrom(BMJsonReader reader) throws IOException {
        // Returns null unless the reader is at an object start. Unknown fields are logged and
        // skipped with their children, and fields that are absent stay null.
        if (!reader.onObjectStart()) return null;

        Shelf shelf = new Shelf();
        shelf.shelfType = CATEGORY_ONLINE;
        while (!reader.nextOnObjectEnd()) {
            String elName = reader.getCurrentName();
            reader.nextToken();
            if ("uuid".equals(elName)) {
                shelf.uuid = reader.getText();
            } else if ("parent_uuid".equals(elName)) {
                shelf.parentUuid = reader.getText();
            } else if ("kind".equals(elName)) {
                shelf.kind = reader.getText();
            } else if ("name".equals(elName)) {
                shelf.name = reader.getText();
            } else {
                Log.d(TAG, "readFromJson(): Unknown tag: " + elName);
                reader.skipChildren();
            }
        }
        return shelf;
    }
}
