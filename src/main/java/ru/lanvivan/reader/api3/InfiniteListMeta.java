/*
 * Parses the meta object of an infinite list reply into the uuid, to and last fields.
 */
package ru.lanvivan.reader.api3;

import android.util.Log;

import java.io.IOException;

import ru.lanvivan.lib.json.BMJsonReader;

/** Information from meta tag of JSON response for infinite list request */
public class InfiniteListMeta {
    private static final String TAG = "InfiniteListMeta";

    public String to;
    public String uuid;
    public boolean last;

    /**
     * Expects the reader to be on the meta value; if that value is not an object start, it returns
     * null.
     */
    public static InfiniteListMeta readFrom(BMJsonReader reader) throws IOException {
        InfiniteListMeta result = null;
        if (reader.onObjectStart()) {
            {
                // Keys absent from the object leave uuid and to null and last false; unknown keys
                // are skipped with their children.
                result = new InfiniteListMeta();
                while (!reader.nextOnObjectEnd()) {
                    String tag = reader.getCurrentName();
                    reader.nextToken();
                    if ("uuid".equals(tag)) {
                        result.uuid = reader.getText();
                    } else if ("to".equals(tag)) {
                        result.to = reader.getText();
                    } else if ("last".equals(tag)) {
                        result.last = reader.getBooleanValue();
                    } else {
                        Log.d(TAG, "readFromJson(): Unknown tag: " + tag);
                        reader.skipChildren();
                    }
                }
            }
        }
        return result;
    }
}
